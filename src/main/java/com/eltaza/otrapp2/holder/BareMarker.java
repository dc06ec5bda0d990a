/*
 * Final class with no members; only its type carries any meaning.
 */
package com.eltaza.otrapp2.holder;

public final class BareMarker {
}
