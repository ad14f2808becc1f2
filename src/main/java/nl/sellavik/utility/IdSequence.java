/*
 * Hands out process-wide increasing long ids from one shared atomic counter, starting at 1.
 */
package nl.sellavik.utility;

import java.util.concurrent.atomic.AtomicLong;

public class IdSequence {
    private static final AtomicLong counter = new AtomicLong();

    private IdSequence() {
    }

    public static long next() {
        return counter.incrementAndGet();
    }

}
