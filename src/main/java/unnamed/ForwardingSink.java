/*
 * Wraps another okio Sink and passes close, flush, timeout and write straight through to it.
 * Subclasses can override one operation and inherit the rest. toString shows the subclass's simple
 * name followed by the wrapped sink in parentheses.
 */
package unnamed;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import okio.Buffer;
import okio.Sink;
import okio.Timeout;

public abstract class ForwardingSink implements Sink {
   private final Sink delegate;

   public ForwardingSink(Sink delegate) {
      Intrinsics.checkNotNullParameter(delegate, "delegate");
      this.delegate = delegate;
   }

   /**
    * Returns the same sink as delegate(). Both accessors are final, so subclasses cannot swap in a
    * different sink.
    */
   public final Sink _deprecated_delegate() {
      return this.delegate;
   }

   @Override
   public void close() throws IOException {
      this.delegate.close();
   }

   public final Sink delegate() {
      return this.delegate;
   }

   @Override
   public void flush() throws IOException {
      this.delegate.flush();
   }

   @Override
   public Timeout timeout() {
      return this.delegate.timeout();
   }

   @Override
   public String toString() {
      return this.getClass().getSimpleName() + '(' + this.delegate + ')';
   }

   @Override
   public void write(Buffer source, long byteCount) throws IOException {
      Intrinsics.checkNotNullParameter(source, "source");
      this.delegate.write(source, byteCount);
   }
}
