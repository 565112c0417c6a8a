package unnamed;

/**
 * Forwards every call to the delegate given at construction; subclasses override only the calls
 * they change.
 */
public abstract class ForwardingSink implements xx0 {
   private final xx0 delegate;

   public ForwardingSink(xx0 delegate) {
      m30.g(delegate, "delegate");
      this.delegate = delegate;
   }

   /**
    * Returns the same object as delegate().
    */
   public final xx0 _deprecated_delegate() {
      return this.delegate;
   }

   @Override
   public void close() {
      this.delegate.close();
   }

   public final xx0 delegate() {
      return this.delegate;
   }

   @Override
   public void flush() {
      this.delegate.flush();
   }

   @Override
   public c31 timeout() {
      return this.delegate.timeout();
   }

   @Override
   public String toString() {
      // For example "MySink(" + delegate.toString() + ")".
      return this.getClass().getSimpleName() + '(' + this.delegate + ')';
   }

   @Override
   public void write(ba source, long byteCount) {
      m30.g(source, "source");
      this.delegate.write(source, byteCount);
   }
}
