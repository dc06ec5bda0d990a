package com.eltaza.otrapp2.pojo;

import android.support.annotation.NonNull;

public final class EnabledStation extends Station {
    /**
     * @param stName Station name, stored in upper case
     * @param enabled whether this station is enabled
     */
    public EnabledStation(@NonNull String stName, boolean enabled) {
        super.setTitle(stName);
        super.enabled = enabled;
    }
}
