package com.eltaza.otrapp2.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.eltaza.otrapp2.fragments.FragmentCallbacks;

import java.util.List;

/**
 * Pager adapter over a fixed list of pages. Each page object is cast to a Fragment for getItem and
 * gives its own title through getTitle.
 */
public final class PageAdapter extends FragmentStatePagerAdapter
{
    private final List<FragmentCallbacks> pages;


    @Override
    public final CharSequence getPageTitle(final int position)
    {
        return pages.get(position).getTitle();
    }

    @Override
    public final Fragment getItem(final int position)
    {
        return (Fragment) pages.get(position);
    }

    @Override
    public final int getCount()
    {
        return pages.size();
    }

    public PageAdapter(final FragmentManager fragmentManager, final List<FragmentCallbacks> pages)
    {
        super(fragmentManager);
        this.pages = pages;
    }

    /**
     * Left empty, so saved fragment states are not restored and pages come from the list again.
     */
    @Override
    public final void restoreState(Parcelable savedState, ClassLoader loader) {
        // Do nothing
    }
}
