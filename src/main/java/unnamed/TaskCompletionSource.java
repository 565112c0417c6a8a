package unnamed;

/**
 * Controls the completion of a {@link Task}.
 */
public class TaskCompletionSource<TResult> {

    /**
     * Created once per source, so getTask always hands out the same Task.
     */
    public final Task<TResult> task;

    public TaskCompletionSource() {
        this.task = new Task<TResult>();
    }

    /**
     * Gets the Task associated with this TaskCompletionSource.
     */
    public Task<TResult> getTask() {
        return task;
    }

    /**
     * Completes the Task with cancellation.
     *
     * @throws IllegalStateException if the Task has already been completed.
     */
    public void cancel() {
        // Each throwing method defers to its try variant; once the Task is completed, later
        // completion attempts throw here.
        if (!trySetCancelled()) {
            throw new IllegalStateException("Cannot cancel a completed task.");
        }
    }

    /**
     * Completes the Task with an exception.
     *
     * @throws IllegalStateException if the Task has already been completed.
     */
    public void setException(Exception error) {
        if (!trySetException(error)) {
            throw new IllegalStateException("Cannot set the error on a completed task.");
        }
    }

    /**
     * Completes the Task with a result.
     *
     * @throws IllegalStateException if the Task has already been completed.
     */
    public void setResult(TResult result) {
        if (!trySetResult(result)) {
            throw new IllegalStateException("Cannot set the result of a completed task.");
        }
    }

    /**
     * Attempts to transition the Task to cancelled.
     *
     * @return Whether the transition was successful.
     */
    public boolean trySetCancelled() {
        // The try variants suit callers that may race to complete the Task; they report false
        // instead of throwing.
        return task.trySetCancelled();
    }

    /**
     * Attempts to transition the Task to errored.
     *
     * @return Whether the transition was successful.
     */
    public boolean trySetException(Exception error) {
        return task.trySetError(error);
    }

    /**
     * Attempts to transition the Task to completed.
     *
     * @return Whether the transition was successful.
     */
    public boolean trySetResult(final TResult result) {
        return task.trySetResult(result);
    }

}
