/*
 * Adapts a java.io.OutputStream to an Okio Sink: write drains the requested bytes from the head of
 * the Buffer segment by segment, checking the Timeout before each chunk and recycling emptied
 * segments, while flush and close forward to the stream. Any Throwable, including IOException,
 * leaves these methods unchanged through sneakyThrow.
 */
package unnamed;

import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.Segment;
import okio.SegmentPool;
import okio.Sink;
import okio.Timeout;

public final class OutputStreamSink implements Sink {

    public final OutputStream out;

    public final Timeout timeout;

    @Override
    public Timeout timeout() {
        return this.timeout;
    }

    @Override
    public void write(Buffer source, long byteCount) {
        try {
            Intrinsics.checkParameterIsNotNull(source, "source");
            // byteCount must lie between 0 and the buffer size, otherwise an exception is thrown
            // before anything is written.
            Util.checkOffsetAndCount(source.size(), 0L, byteCount);
            while (byteCount > 0L) {
                this.timeout.throwIfReached();
                Segment head = source.head;
                if (head == null) {
                    Intrinsics.throwNpe();
                }
                // Copies at most the readable part of the head segment; e.g. 10000 bytes over a
                // head with 8192 readable write 8192 now and 1808 on the next pass.
                int toCopy = (int) Math.min(byteCount, head.limit - head.pos);
                this.out.write(head.data, head.pos, toCopy);
                head.pos += toCopy;
                long copied = toCopy;
                byteCount -= copied;
                source.setSize$okio(source.size() - copied);
                // A fully read segment is unlinked before it goes back to the pool, so the buffer
                // never points at a recycled segment.
                if (head.pos == head.limit) {
                    source.head = head.pop();
                    SegmentPool.recycle(head);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void flush() {
        try {
            this.out.flush();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void close() {
        try {
            this.out.close();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        return "sink(" + this.out + ")";
    }

    public OutputStreamSink(OutputStream out, Timeout timeout) {
        Intrinsics.checkParameterIsNotNull(out, "out");
        Intrinsics.checkParameterIsNotNull(timeout, "timeout");
        this.out = out;
        this.timeout = timeout;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
