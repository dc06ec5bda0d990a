package com.eltaza.otrapp2.eventbus;

import android.net.Uri;

/**
 * This is raised when something is not allowed
 */
public class OnSecurityException {
	public Uri mUri;

	/**
	 * Stores the Uri as given, possibly null; getUri returns this same field.
	 */
	public OnSecurityException(Uri uri) {
		mUri = uri;
	}

	public Uri getUri() {
		return mUri;
	}
}
