/*
 * Text with an optional duration and drawable icon, where 0 means unset for both numbers.
 */
package com.eltaza.otrapp2.holder;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

public final class TextIconSpec {
	
	public int duration;
	@NonNull
	public String text;
	@DrawableRes
	public int iconRes;
	
	/**
	 * No icon is given here, so iconRes stays 0.
	 */
	public TextIconSpec(@NonNull String text, int duration) {
		this.text = text;
		this.iconRes = 0;
		this.duration = duration;
	}

	/**
	 * Duration and iconRes keep their default of 0 here.
	 */
	public TextIconSpec(@NonNull String text) {
		this.text = text;
	}

	/**
	 * The byte argument is ignored; duration and iconRes both end up 0.
	 */
	@SuppressWarnings("unused")
	public TextIconSpec(@NonNull String txt, byte unused) {
		this.text = txt;
		this.iconRes = 0;
	}
	
}
