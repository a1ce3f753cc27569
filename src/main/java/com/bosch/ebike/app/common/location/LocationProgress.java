/*
 * Holds a done and a total count and computes a whole-number percentage once in the constructor. A
 * zero total gives 0. The result is not clamped, so done above total gives values over 100.
 */
package com.bosch.ebike.app.common.location;

/**
 * Progress as done out of total, with the derived percentage.
 */
public class LocationProgress {
    final long total;
    final long done;
    private final int percent;

    public LocationProgress(long total, long done) {
        this.total = total;
        this.done = done;
        percent = computePercent(done, total);
    }

    private int computePercent(long done, long total) {
        if (total == 0) {
            return 0;
        } else {
            // Example: done 1 and total 3 give 33.33, rounded to 33; float division limits
            // precision for very large counts.
            return Math.round(((float) done / (float) total) * 100);
        }
    }

    public int getPercent() {
        return percent;
    }

    public long getDone() {
        return done;
    }

    public long getTotal() {
        return total;
    }
}
