/*
 * Calls a Callable until it returns or the retries run out, waiting longer before each retry in a
 * linear way. The two-argument execute passes on the callback given to the constructor, while the
 * three-argument execute uses only its own argument.
 */
package io.ixlatra.appfuse.http.retry;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LinearBackoffRetryStrategy implements RetryStrategy {
    private static final long DEFAULT_DELAY_MILLIS = 1000;

    private final long delayMillis;
    private final RetryCallback callback;

    public LinearBackoffRetryStrategy(long delayMillis) {
        this(delayMillis, null);
    }

    public LinearBackoffRetryStrategy(long delayMillis, RetryCallback callback) {
        this.delayMillis = delayMillis;
        this.callback = callback;
    }

    public LinearBackoffRetryStrategy() {
        this(DEFAULT_DELAY_MILLIS);
    }

    @Override
    public <T> T execute(Callable<T> operation, int maxRetries) throws Exception {
        return execute(operation, maxRetries, callback);
    }

    @Override
    public <T> T execute(Callable<T> operation, int maxRetries, RetryCallback callback) throws Exception {
        Exception lastException = null;
        int attempt = 0;

        // Runs at most maxRetries + 1 times. If maxRetries is negative, the loop never runs and
        // the IllegalStateException below is thrown.
        while (attempt <= maxRetries) {
            try {
                return operation.call();
            } catch (Exception e) {
                lastException = e;

                // Called after every failure, the last one too, which reports 0 retries left.
                if (callback != null) {
                    callback.onRetry(attempt, maxRetries - attempt, e);
                }

                // No sleep follows the last attempt, and attempt 0 gives no delay, so with
                // delayMillis 1000 and maxRetries 3 the waits are 0, 1000 and 2000 ms.
                if (attempt < maxRetries) {
                    // Linear delay: delayMillis * attempt
                    long delay = delayMillis * attempt;
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ie) {
                            // Sets the interrupt flag again so callers can still see it, then
                            // drops the attempts that are left.
                            Thread.currentThread().interrupt();
                            throw new RuntimeException("Retry interrupted", ie);
                        }
                    }
                }

                attempt++;
            }
        }

        if (lastException != null) {
            throw lastException;
        }
        throw new IllegalStateException("No exception was thrown during retry attempts");
    }
}
