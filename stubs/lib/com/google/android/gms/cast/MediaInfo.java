// Stand-in for the Cast SDK's MediaInfo (play-services-cast is not served here): the media to cast, checked on build().
package com.google.android.gms.cast;

import android.text.TextUtils;

/**
 * Unlike the Cast SDK class, this one has no getters, so the values the builder sets can't be read
 * back.
 */
public final class MediaInfo {

    private static final int NO_STREAM_TYPE = -1;
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private int streamType = NO_STREAM_TYPE;
    private String contentType;
    private MediaMetadata metadata;
    private long streamDuration = -1;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public static class Builder {

        private final MediaInfo info;

        public Builder(String contentId) {
            if (TextUtils.isEmpty(contentId)) {
                throw new IllegalArgumentException("Content ID cannot be empty");
            }
            this.info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            if (duration < 0 && duration != -1) {
                throw new IllegalArgumentException("Invalid stream duration");
            }
            info.streamDuration = duration;
            return this;
        }

        public MediaInfo build() {
            if (TextUtils.isEmpty(info.contentType)) {
                throw new IllegalArgumentException("content type cannot be null or empty");
            }
            if (info.streamType == NO_STREAM_TYPE) {
                throw new IllegalArgumentException("a valid stream type must be specified");
            }
            return info;
        }
    }
}
