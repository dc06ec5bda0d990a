/*
 * Mutable pair tying a DownloadItem to a View; both public fields may be reassigned later.
 */
package com.eltaza.otrapp2.holder;

import android.view.View;

import com.eltaza.otrapp2.pojo.DownloadItem;

public final class PojoViewHolder {

	public DownloadItem pojo = null;
	public View view = null;
	
	public PojoViewHolder(DownloadItem pojo, View view) {
		this.pojo = pojo;
		this.view = view;
	}
}
