package unnamed;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Encodes an object as protocol buffer bytes: each getter marked with ProtoField is one field, in
 * tag order. Strings and messages are length-delimited, a list repeats its field and null is left
 * out.
 */
public final class ProtoEncoder {

    public static byte[] encode(Object message) {
        TreeMap<Integer, Method> fields = new TreeMap<>();
        for (Method getter : message.getClass().getMethods()) {
            ProtoField field = getter.getAnnotation(ProtoField.class);
            if (field != null) fields.put(field.tag(), getter);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Integer tag : fields.keySet()) {
                Object value = fields.get(tag).invoke(message);
                for (Object item : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                    if (item == null) continue;
                    byte[] bytes = item instanceof String ? ((String) item).getBytes(StandardCharsets.UTF_8) : encode(item);
                    writeVarint(out, tag << 3 | 2);
                    writeVarint(out, bytes.length);
                    out.write(bytes, 0, bytes.length);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void writeVarint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
