/*
 * Counts increments and reports the threshold as reached once the count meets it. lock hides that
 * result until reset, which also clears the count.
 */
package com.yahoo.mobile.client.share.search.metrics;

import java.util.concurrent.atomic.AtomicInteger;

public final class ThresholdCounter {
    private AtomicInteger count;
    /**
     * Starts at 0, so the threshold counts as reached until setThreshold raises it.
     */
    private int threshold;
    private boolean locked;

    public ThresholdCounter() {
        count = new AtomicInteger(0);
        reset();
    }

    public final void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public final void reset() {
        locked = false;
        count.set(0);
    }

    public final void lock() {
        locked = true;
    }

    public final synchronized void increment() {
        count.incrementAndGet();
    }

    public final synchronized boolean isThresholdReached() {
        return (!locked) && (count.intValue() >= threshold);
    }
}
