/*
 * Carries a snackbar message with a drawable icon id and a duration, and the two shorter
 * constructors delegate to the three-argument one.
 */
package com.eltaza.otrapp2.eventbus;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public class SnackbarEvent {
	@NonNull
	public final String message;

	@DrawableRes
	public final int icon;

	public final int duration;

	/**
	 * Passes icon 0 and LENGTH_SHORT, while the two-argument form below keeps LENGTH_SHORT with
	 * the given icon.
	 */
	public SnackbarEvent(@NonNull String message) {
		this(message, 0,BaseTransientBottomBar.LENGTH_SHORT );
	}

	public SnackbarEvent(@NonNull String message, @DrawableRes int icon) {
		this(message, icon,BaseTransientBottomBar.LENGTH_SHORT  );
	}

	public SnackbarEvent(@NonNull String message, @DrawableRes int icon, int duration) {
		this.message = message;
		this.icon = icon;
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public int getIcon() {
		return icon;
	}

	@NonNull
	public String getMessage() {
		return message;
	}
}
