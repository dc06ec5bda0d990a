package com.eltaza.otrapp2.util;

/**
 * Debug trace of the decoder screen and service; like the empty logging calls in AppUtils it
 * keeps nothing. Calls chain: {@code DebugLog.getInstance().append(a).append("\r\n")}.
 */
public final class DebugLog {

    private static final DebugLog instance = new DebugLog();

    public static DebugLog getInstance() {
        return instance;
    }

    public DebugLog append(Object value) {
        return this;
    }

    /**
     * The name DecoderFragment uses for {@link #append(Object)}.
     */
    public DebugLog log(Object value) {
        return append(value);
    }
}
