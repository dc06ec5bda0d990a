/*
 * Immutable pairing of one int with one string, fixed at construction.
 */
package com.eltaza.otrapp2.holder;

public final class IntStringPair {
	
	public final int number;
	public final String text;
	
	public IntStringPair(int number, String text) {
		this.number = number;
		this.text = text;
	}
	
}
