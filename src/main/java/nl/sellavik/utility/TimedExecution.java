/*
 * Runs a piece of code repeatedly until it succeeds or a time budget runs out, sleeping between
 * attempts with a doubling wait. Callers fill the public fields, including duration, before
 * calling Execute. SetUp checks and adjusts the intervals. Each failure then goes through
 * isRetryable, which decides whether the same Throwable is rethrown or the code is run again.
 */
package nl.sellavik.utility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import josf.util.Logger;

public class TimedExecution {

    public Duration duration;
    public Duration interval;
    public Duration maxInterval;
    public List<Class<?>> expectedExceptions;
    public List<Class<?>> nonRetryableExceptions;

    private Logger LOG = Logger.getLogger(getClass());

    public boolean skipRetry;

    public TimedExecution() {
        expectedExceptions = new ArrayList<>();
        nonRetryableExceptions = new ArrayList<>();
        this.interval = Duration.ofMillis(50);
        this.maxInterval = Duration.ofMillis(500);

        skipRetry = false;
    }

    @SuppressWarnings("BusyWait")
    public void Execute(Runnable runCode) throws Throwable {
        SetUp();

        // The code always runs at least once, even when duration is zero, because the deadline is
        // only checked after a failure.
        long deadline = System.nanoTime() + duration.toNanos();
        long waitNanos = interval.toNanos();
        int attempt = 0;

        while (true) {
            attempt += 1;
            try {
                runCode.run();
                return;
            } catch (Throwable e) {
                long remaining = deadline - System.nanoTime();
                // The original Throwable is rethrown unchanged when retry is switched off, the
                // budget is used up, or the error is not retryable.
                if (skipRetry || remaining <= 0 || !isRetryable(e)) {
                    throw e;
                }

                var location = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
                LOG.debug(String.format("Retry #%d after a `%s` at `%s`", attempt, e.getClass().getTypeName(), location));
                try {
                    // The sleep never overshoots the deadline. With interval 50 ms and maxInterval
                    // 500 ms, the waits are 50, 100, 200, 400, 500, 500 ms and so on, each cut to
                    // the time remaining.
                    TimeUnit.NANOSECONDS.sleep(Math.min(waitNanos, remaining));
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored so callers can still see it, and the last
                    // failure is reported instead of the InterruptedException.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                waitNanos = Math.min(waitNanos * 2, maxInterval.toNanos());
            }
        }
    }

    private boolean isRetryable(Throwable e) {
        var neverSucceeds = nonRetryableExceptions.stream().anyMatch((type) -> type.isInstance(e));
        // A match in nonRetryableExceptions always wins over expectedExceptions. With an empty
        // expectedExceptions list, nothing is ever retried.
        return !neverSucceeds && expectedExceptions.stream().anyMatch((type) -> type.isInstance(e));
    }

    private void SetUp() {
        if (interval.isZero() || interval.isNegative()) {
            throw new IllegalArgumentException("interval must be set to more than zero");
        }
        // Raising maxInterval to interval keeps the cap from shrinking the first wait. With
        // interval 800 ms and maxInterval 500 ms, every wait becomes 800 ms.
        if (maxInterval.compareTo(interval) < 0) {
            maxInterval = interval;
        }
    }

}
