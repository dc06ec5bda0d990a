/*
 * Immutable box for one Uri, annotated as never null.
 */
package com.eltaza.otrapp2.holder;

import android.net.Uri;
import android.support.annotation.NonNull;

public final class UriHolder {
	@NonNull
	public final Uri uri;
	
	public UriHolder(@NonNull Uri uri) {
		this.uri = uri;
	}
}
