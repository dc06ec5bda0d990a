/*
 * Carries a clicked Show, a map of string parameters and a view that is not marked @NonNull and
 * may be null.
 */
package com.eltaza.otrapp2.eventbus;

import android.view.View;

import androidx.annotation.NonNull;

import b.f.a.k.Show;

import java.util.HashMap;

public class OnShowClickedEvent {
	public final Show show;
	public final View view;
	/**
	 * Holds the caller's map itself rather than a copy, and unlike the other fields it can be
	 * reassigned.
	 */
	public HashMap<String, String> params;

	public OnShowClickedEvent( @NonNull Show show, @NonNull HashMap<String, String> params, View view) {
		this.show = show;
		this.params = params;
		this.view = view;
	}
}
