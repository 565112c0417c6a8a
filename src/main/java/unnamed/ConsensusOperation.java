/*
 * Settles one decision value per operation, shared across threads. resolve reuses a decision
 * already stored, or asks prepare for a proposal and passes it to decide, which installs it with a
 * compare-and-set so the first value written wins. complete then receives that winning decision,
 * and subclasses supply prepare and complete.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.internal.AtomicKt;

public abstract class ConsensusOperation<T> extends Node {
    public static final AtomicReferenceFieldUpdater CONSENSUS_UPDATER = AtomicReferenceFieldUpdater.newUpdater(ConsensusOperation.class, Object.class, "_consensus");
    private volatile Object _consensus;

    public ConsensusOperation() {
        this._consensus = AtomicKt.NO_DECISION;
    }

    @Override
    public ConsensusOperation<?> asNode() {
        return this;
    }

    @Override
    public final Object resolve(Object target) {
        Object decision = this._consensus;
        if (decision == AtomicKt.NO_DECISION) {
            decision = this.decide(this.prepare((T) target));
        }
        this.complete((T) target, decision);
        return decision;
    }

    public abstract void complete(T target, Object decision);

    public final Object decide(Object decision) {
        Object current = this._consensus;
        Object undecided = AtomicKt.NO_DECISION;
        if (current != undecided) {
            return current;
        } else {
            // A failed compare-and-set means another thread decided first, so its stored value is
            // reread and returned in place of this caller's proposal.
            return !CONSENSUS_UPDATER.compareAndSet(this, undecided, decision)
                    ? this._consensus
                    : decision;
        }
    }

    public long getRetryDelay() {
        return 0L;
    }

    public abstract Object prepare(T target);
}
