/*
 * Copies byte ranges and converts strings to and from UTF-8, each helper rejecting a null array or
 * string through Kotlin's runtime checks before calling the JDK.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class BytesKt {

    public static final void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        Intrinsics.checkParameterIsNotNull(src, "src");
        Intrinsics.checkParameterIsNotNull(dest, "dest");
        // Throws IndexOutOfBoundsException if any position or length is negative or a range runs
        // past an array's end.
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static final byte[] toUtf8Bytes(String receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        byte[] bytes = receiver.getBytes(Charsets.UTF_8);
        Intrinsics.checkExpressionValueIsNotNull(bytes, "(this as java.lang.String).getBytes(charset)");
        return bytes;
    }

    public static final String fromUtf8Bytes(byte[] receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        return new String(receiver, Charsets.UTF_8);
    }
}
