/*
 * Mutable box for one Uri, with no null annotation on it.
 */
package com.eltaza.otrapp2.holder;

import android.net.Uri;

public final class UriWrapper {
	
	public Uri uri;
	
	public UriWrapper(Uri uri) {
		this.uri = uri;
	}
}
