/*
 * Passes a single timestamp as both arguments of the inherited setTimes.
 */
package com.eltaza.otrapp2.pojo;

import org.joda.time.DateTime;

public final class InstantTimeSpan extends DownloadItem {
    public InstantTimeSpan(DateTime timestamp) {
        setTimes(timestamp, timestamp);
    }
}
