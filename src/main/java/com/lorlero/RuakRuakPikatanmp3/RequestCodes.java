package com.lorlero.RuakRuakPikatanmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Two PendingIntents that differ only in their extras are the
 * same to the system, so each one gets a code of its own.
 */
public class RequestCodes {

    /**
     * Seeded from the clock in seconds, so a new run of the process does not hand out the codes
     * of an earlier run, whose PendingIntents the system may still hold.
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    /**
     * A code larger than any handed out before in this process.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
