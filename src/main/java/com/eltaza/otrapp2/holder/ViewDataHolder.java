/*
 * Ties an EpgEntry and its View to a string map; the entry and view are fixed, but the map
 * reference can be swapped.
 */
package com.eltaza.otrapp2.holder;

import android.support.annotation.NonNull;
import android.view.View;

import com.eltaza.otrapp2.pojo.EpgEntry;

import java.util.HashMap;

public final class ViewDataHolder {

	public final EpgEntry item;
	public HashMap<String, String> data;
	public final View view;
	
	/**
	 * The map is stored by reference, not copied.
	 */
	public ViewDataHolder(@NonNull EpgEntry item, @NonNull HashMap<String, String> data, View view) {
		this.item = item;
		this.data = data;
		this.view = view;
	}
	
}
