/*
 * Turns an Iterator into a Kotlin Sequence that can be iterated only once. constrainOnce wraps a
 * sequence in ConstrainedOnceSequence, which throws on a second call to iterator().
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;

public class SequenceKt {
   public static final <T> Sequence<T> asSequence(Iterator<? extends T> iterator) {
      Intrinsics.checkNotNullParameter(iterator, "<this>");
      return constrainOnce(new Sequence<T>() {
         @Override
         public Iterator<T> iterator() {
            // Every call hands back the same iterator that was passed in, which is why the result
            // is limited to one pass.
            return (Iterator<T>) iterator;
         }
      });
   }

   public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> sequence) {
      Intrinsics.checkNotNullParameter(sequence, "<this>");
      // A sequence that is already constrained is returned as is, so it is never wrapped twice.
      return (Sequence<T>)(sequence instanceof ConstrainedOnceSequence ? sequence : new ConstrainedOnceSequence(sequence));
   }
}
