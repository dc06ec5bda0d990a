/*
 * Carries the outcome of an update check: version code and name, changelog, availability flag and
 * a timestamp, summarised by toString.
 */
package com.eltaza.otrapp2.pojo;

public final class UpdateInfo {
    public int versionCode = 0;
    public String versionName = "0.0";
    public String changelog = null;
    public boolean updateAvailable = false;
    public long timestamp = 0;

    @Override
    public final String toString() {
        return "Update:" + updateAvailable + " " + versionName + " (" + versionCode + ") [" + timestamp + "]";
    }

}
