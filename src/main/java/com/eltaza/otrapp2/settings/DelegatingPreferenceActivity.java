/*
 * Lets a PreferenceActivity use the AppCompat support library by routing its content views, menu
 * inflater, title, configuration changes and lifecycle through one AppCompatDelegate. Subclasses
 * use it like a normal PreferenceActivity, and the delegate is created lazily on first use, which
 * is early in onCreate.
 */
package com.eltaza.otrapp2.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drop-in PreferenceActivity interface to help preferences UI work in the
 * backward compatible manner, regardless of Android API version.
 * 
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {
	// AppCompatDelegate ist in "com.android.support:appcompat-v7"
    private AppCompatDelegate delegate;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	// The view factory and the delegate's onCreate must run before super.onCreate, so that
    	// views inflated from then on use AppCompat widgets.
    	this.getDelegate().installViewFactory();
    	this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	// The delegate's post-create step runs after the activity's own.
    	this.getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public MenuInflater getMenuInflater() {
        // Menus are inflated through the delegate so they match its themed action bar.
        return this.getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
    	// Layouts go into the delegate's content area, below its action bar, instead of the plain
    	// window.
    	this.getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
    	this.getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
    	this.getDelegate().setContentView(view, layoutParams);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
    	this.getDelegate().addContentView(view, layoutParams);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passing the title on keeps the delegate's action bar in step with the activity title.
        this.getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
    	// Menu invalidation goes to the delegate, which rebuilds the action bar menu.
    	this.getDelegate().invalidateOptionsMenu();
    }

    /**
     * Created on first call with no callback and kept for the activity's lifetime.
     */
    private AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }
}
