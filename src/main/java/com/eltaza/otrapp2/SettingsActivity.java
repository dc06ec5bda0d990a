package com.eltaza.otrapp2;

import android.app.Fragment;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;

import com.eltaza.otrapp2.fragments.FormatFragment;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.settings.DefaultPreferenceFragment;
import com.eltaza.otrapp2.settings.DelegatingPreferenceActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The preferences: a list of pages, each a DefaultPreferenceFragment showing the preference XML
 * named by its "resource" argument, and the formats page (FormatFragment). Messages the pages
 * post (login check, folder check) show as snackbars.
 */
public class SettingsActivity extends DelegatingPreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        // A page started on its own (e.g. the decoder page) would take the title of the first
        // header with the same fragment class.
        if (getIntent().hasExtra(EXTRA_SHOW_FRAGMENT) && !onIsMultiPane()) {
            return;
        }
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return DefaultPreferenceFragment.class.getName().equals(fragmentName)
                || FormatFragment.class.getName().equals(fragmentName);
    }

    private Fragment page = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        page = fragment;
    }

    /**
     * Back from a page to the list: the page, which the list only hides, goes, and with it its
     * menu (the formats' Search and Reset).
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (page != null && !isFinishing()) {
            getFragmentManager().beginTransaction().remove(page).commit();
            page = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnack(@NonNull TextIconSpec textIconSpec) {
        Snackbar.make(findViewById(android.R.id.content), textIconSpec.text, textIconSpec.duration).show();
    }
}
