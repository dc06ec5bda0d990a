/*
 * Mutable box for one view ID, annotated for resource lint checks.
 */
package com.eltaza.otrapp2.holder;

import android.support.annotation.IdRes;

public final class IdResHolder {
	@IdRes
	public int resId = 0;
	
	public IdResHolder(@IdRes int resId) {
		this.resId = resId;
	}
}
