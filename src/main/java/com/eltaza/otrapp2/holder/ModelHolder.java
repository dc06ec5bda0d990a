/*
 * Mutable box around one UserAccount; its public field may be replaced.
 */
package com.eltaza.otrapp2.holder;

import com.eltaza.otrapp2.pojo.UserAccount;

public final class ModelHolder {
	
	public UserAccount model = null;
	
	public ModelHolder(UserAccount model) {
		this.model = model;
	}
}
