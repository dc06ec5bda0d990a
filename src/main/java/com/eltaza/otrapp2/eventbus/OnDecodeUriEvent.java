/*
 * Carries a non-null Uri to be decoded, fixed at construction.
 */
package com.eltaza.otrapp2.eventbus;

import android.net.Uri;

import androidx.annotation.NonNull;

public class OnDecodeUriEvent {
	@NonNull
	public final Uri uri;

	public OnDecodeUriEvent(@NonNull Uri uri) {
		this.uri = uri;
	}
}
