/*
 * Carries an error code and message, both fixed at construction.
 */
package com.eltaza.otrapp2.eventbus;

public class OnOTRErrorReportedEvent {
	public final int code;
	public final String msg;

	public OnOTRErrorReportedEvent(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
}
