package com.eltaza.otrapp2.flix;

/**
 * Common base of [Series], [Season] and [Episode].
 */
public abstract class Item {
	/**
	 * The package-private constructor keeps subclasses inside the flix package.
	 */
	Item() {
	}
}
