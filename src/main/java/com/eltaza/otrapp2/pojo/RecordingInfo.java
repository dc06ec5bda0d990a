/*
 * Plain holder of a recording's id, title, channel, description, start and end time, priority,
 * status and quality, with no logic of its own.
 */
package com.eltaza.otrapp2.pojo;

public final class RecordingInfo {
    public long recordingId = 0;
    public String title = null;
    public String channel = null;
    public String description = null;
    public java.util.Date startTime = null;
    public java.util.Date endTime = null;
    public int priority = 0;
    public String status = null;
    public int quality = 0;
}
