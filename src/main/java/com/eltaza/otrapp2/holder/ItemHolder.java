/*
 * Mutable box around one EpgEntry; the field can be reassigned later.
 */
package com.eltaza.otrapp2.holder;

import com.eltaza.otrapp2.pojo.EpgEntry;

public final class ItemHolder {
	
	public EpgEntry item = null;
	
	public ItemHolder(EpgEntry item) {
		this.item = item;
	}
}
