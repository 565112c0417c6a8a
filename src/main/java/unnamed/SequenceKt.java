package unnamed;

import java.util.Iterator;

public class SequenceKt extends bw0 {
   public static final <T> zv0<T> asSequence(Iterator<? extends T> iterator) {
      m30.f(iterator, "<this>");
      // This sequence returns the one given iterator on every iterator() call.
      return constrainOnce(new zv0<T>() {
         @Override
         public Iterator<T> iterator() {
            return (Iterator<T>) iterator;
         }
      });
   }

   public static final <T> zv0<T> constrainOnce(zv0<? extends T> sequence) {
      m30.f(sequence, "<this>");
      // A sequence that is already a qg is returned as is, so it is never wrapped twice.
      return (zv0<T>)(sequence instanceof qg ? sequence : new qg(sequence));
   }
}
