/*
 * Handles network broadcasts. It builds throwaway strings from the intent's action, its component
 * and each extra, calling AppUtils.onPause after each one. For a Wi-Fi state change only, it then
 * calls AppUtils.updateNetworkState and afterwards posts a WifiChangedEvent on the default
 * EventBus.
 */
package com.eltaza.otrapp2.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.eltaza.otrapp2.events.sync.WifiChangedEvent;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // log messages are built but not passed on
        new StringBuilder("action: ").append(intent.getAction());
        AppUtils.onPause();
        new StringBuilder("component: ").append(intent.getComponent());
        AppUtils.onPause();
        Bundle extras = intent.getExtras();
        // getExtras returns null when the intent carries no extras, and in that case onPause runs
        // once.
        if (extras != null) {
            Set<String> ks = extras.keySet();
            for(String k: ks) {
                new StringBuilder("key [").append(k).append("]: ").append(extras.get(k));
                AppUtils.onPause();
            }
        } else
            AppUtils.onPause();

        // Calling equalsIgnoreCase on the constant means an intent with a null action simply skips
        // this block.
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equalsIgnoreCase(intent.getAction())) {
            AppUtils.updateNetworkState(context);
            EventBus.getDefault().post(new WifiChangedEvent());
        }
    }
}
