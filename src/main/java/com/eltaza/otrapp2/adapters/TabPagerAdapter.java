/*
 * Supplies a pager with one page per ScrollHeader in the given list: the header itself serves as
 * the page fragment, and its label serves as the tab title.
 */
package com.eltaza.otrapp2.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.eltaza.otrapp2.views.ScrollHeader;

import java.util.List;

/**
 * Provides views for a collection of titled tab pages
 */
public final class TabPagerAdapter extends FragmentStatePagerAdapter {

    private final List<ScrollHeader> tabs;

    public TabPagerAdapter(FragmentManager fm, List<ScrollHeader> tabs) {
        super(fm);
        this.tabs = tabs;
    }

    /**
     * Ignores the saved state, so pages are created through getItem from the tabs list rather than
     * restored by the superclass.
     */
    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        // No restoring of old state.
    }

    @Override public CharSequence getPageTitle(int position) {
        return tabs.get(position).getLabel();
    }

    @Override
    public Fragment getItem(int position) {
        // Every ScrollHeader in the list must be a Fragment; any other implementation fails here
        // with a ClassCastException.
        return (Fragment) tabs.get(position);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
