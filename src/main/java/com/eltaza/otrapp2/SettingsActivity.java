package com.eltaza.otrapp2;

import com.eltaza.otrapp2.fragments.FormatFragment;
import com.eltaza.otrapp2.settings.DefaultPreferenceFragment;
import com.eltaza.otrapp2.settings.DelegatingPreferenceActivity;

import java.util.List;

/**
 * The preferences: a list of pages, each a DefaultPreferenceFragment showing the preference XML
 * named by its "resource" argument, and the formats page (FormatFragment).
 */
public class SettingsActivity extends DelegatingPreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return DefaultPreferenceFragment.class.getName().equals(fragmentName)
                || FormatFragment.class.getName().equals(fragmentName);
    }
}
