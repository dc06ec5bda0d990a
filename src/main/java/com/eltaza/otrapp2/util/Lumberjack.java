package com.eltaza.otrapp2.util;

/**
 * Log hooks of the database code; like the empty logging calls in AppUtils they do nothing.
 */
public final class Lumberjack {

    public static void Function() {
    }

    public static void log() {
    }
}
