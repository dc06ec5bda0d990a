/*
 * Main-thread callbacks for showing, hiding and toggling a busy state.
 */
package com.eltaza.otrapp2.flix;

import android.support.annotation.MainThread;

public interface ProgressListener {
	@MainThread 
	void onShow();
	
	@MainThread 
	void setBusy(boolean busy);

	@MainThread 
	void onHide();
}
