package io.ixlatra.appfuse.http.retry;

import java.util.concurrent.Callable;

/**
 * Runs a Callable again after it throws. The first call is not a retry, so maxRetries counts extra
 * attempts. LinearBackoffRetryStrategy rethrows the last failure unchanged once they run out, and
 * reports each failure to the callback.
 */
public interface RetryStrategy {
    /**
     * Execute an operation with retry logic.
     *
     * @param operation The operation to execute
     * @param maxRetries Maximum number of retry attempts
     * @param <T> The return type of the operation
     * @return The result of the operation
     * @throws Exception if all retries fail
     */
    <T> T execute(Callable<T> operation, int maxRetries) throws Exception;

    /**
     * Execute an operation with retry logic and optional callback.
     *
     * @param operation The operation to execute
     * @param maxRetries Maximum number of retry attempts
     * @param callback Optional callback to invoke on each failed attempt
     * @param <T> The return type of the operation
     * @return The result of the operation
     * @throws Exception if all retries fail
     */
    <T> T execute(Callable<T> operation, int maxRetries, RetryCallback callback) throws Exception;

    /**
     * Callback interface for retry attempts.
     */
    interface RetryCallback {
        /**
         * Called after each failed attempt.
         *
         * @param attempt The zero-based number of the attempt that failed
         * @param remainingRetries Number of retries remaining
         * @param lastException The exception thrown by the failed attempt
         */
        void onRetry(int attempt, int remainingRetries, Exception lastException);
    }
}
