/*
 * Turns a byte count into progress in hundredths of a percent on the builder's download: 2,500 of
 * 10,000 bytes gives 0.25 × 10000 = 2500, shown as 25 percent.
 */
package com.eltaza.otrapp2.services;

import java8.util.function.Consumer;

public final class ProgressConsumer implements Consumer {
    final Download.Builder builder;
    final long total;

    public ProgressConsumer(Download.Builder builder, long total) {
        this.builder = builder;
        this.total = total;
    }

    @Override
    public final void accept(Object t) {
        // The argument must be a Long: the cast unboxes it and throws on null or any other type.
        long progress = (long) t;
        double percentage = progress / (double) total;
        int bp = (int) (percentage * 10000);

        builder.download.setProgress(bp);
    }
}
