/*
 * Checked exception with a fixed message for input that is not a well-formed cutlist.
 */
package com.eltaza.otrapp2.ffmpeg;

public class NotCutlistException extends Exception {

	public NotCutlistException() {
		super("The cutlist given is not formatted correctly. It may not be a cutlist.");
	}
}
