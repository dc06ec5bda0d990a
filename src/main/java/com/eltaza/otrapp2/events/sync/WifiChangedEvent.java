package com.eltaza.otrapp2.events.sync;

/**
 * Posted after a Wi-Fi state change was handled; carries nothing beyond its type.
 */
public final class WifiChangedEvent {
}
