// Stand-in for the Cast Companion Library's CastConfiguration (CCL is not served by any registry): the settings
// VideoCastManager.initialize takes; build() checks them.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the Cast Companion Library's class, this one has no getters, so the settings copied in
 * here are never read back.
 */
public class CastConfiguration {

    // The values App passed as literals (1 and 4) for play/pause and disconnect.
    public static final int NOTIFICATION_ACTION_PLAY_PAUSE = 1;
    public static final int NOTIFICATION_ACTION_DISCONNECT = 4;

    private final String applicationId;
    private final List<Integer> notificationActions;
    private final List<Integer> notificationCompactActions;
    private final boolean notificationEnabled;
    private final boolean lockScreenEnabled;
    private final boolean wifiReconnectEnabled;
    private final boolean autoReconnectEnabled;

    private CastConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        notificationActions = Collections.unmodifiableList(new ArrayList<>(builder.notificationActions));
        notificationCompactActions = Collections.unmodifiableList(new ArrayList<>(builder.notificationCompactActions));
        notificationEnabled = builder.notificationEnabled;
        lockScreenEnabled = builder.lockScreenEnabled;
        wifiReconnectEnabled = builder.wifiReconnectEnabled;
        autoReconnectEnabled = builder.autoReconnectEnabled;
    }

    public static class Builder {

        private static final int MAX_NOTIFICATION_ACTIONS = 5;
        private static final int MAX_COMPACT_ACTIONS = 3;

        private final String applicationId;
        private final List<Integer> notificationActions = new ArrayList<>();
        private final List<Integer> notificationCompactActions = new ArrayList<>();
        private boolean notificationEnabled;
        private boolean lockScreenEnabled;
        private boolean wifiReconnectEnabled;
        private boolean autoReconnectEnabled;

        public Builder(String applicationId) {
            if (TextUtils.isEmpty(applicationId)) {
                throw new IllegalArgumentException("applicationId cannot be empty");
            }
            this.applicationId = applicationId;
        }

        public Builder enableNotification() {
            notificationEnabled = true;
            return this;
        }

        public Builder enableLockScreen() {
            lockScreenEnabled = true;
            return this;
        }

        public Builder enableWifiReconnection() {
            wifiReconnectEnabled = true;
            return this;
        }

        public Builder enableAutoReconnect() {
            autoReconnectEnabled = true;
            return this;
        }

        public Builder addNotificationAction(int actionType, boolean showInCompact) {
            if (!notificationActions.contains(actionType)) {
                if (showInCompact) {
                    notificationCompactActions.add(notificationActions.size());
                }
                notificationActions.add(actionType);
            }
            return this;
        }

        public CastConfiguration build() {
            if (!notificationEnabled && !notificationActions.isEmpty()) {
                throw new IllegalArgumentException(
                        "Notification was not enabled but some notification actions were configured");
            }
            if (notificationActions.size() > MAX_NOTIFICATION_ACTIONS) {
                throw new IllegalArgumentException(
                        "You cannot add more than 5 notification actions for the expanded view");
            }
            if (notificationCompactActions.size() > MAX_COMPACT_ACTIONS) {
                throw new IllegalArgumentException(
                        "You cannot add more than 3 compact notification actions for the compact view");
            }
            return new CastConfiguration(this);
        }
    }
}
