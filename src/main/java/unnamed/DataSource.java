/*
 * Contract for an asynchronous producer of a value of type T: callers poll status, progress and
 * failure cause, or subscribe a DataSubscriber together with an Executor.
 */
package unnamed;

import com.facebook.datasource.DataSubscriber;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

public interface DataSource<T> {
    boolean isFinished();

    boolean hasResult();

    boolean hasFailed();

    boolean close();

    @Nullable
    Throwable getFailureCause();

    @Nullable
    T getResult();

    float getProgress();

    void subscribe(DataSubscriber<T> subscriber, Executor executor);
}
