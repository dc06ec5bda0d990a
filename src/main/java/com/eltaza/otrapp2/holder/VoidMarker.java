/*
 * Empty final class whose instances carry nothing but their type.
 */
package com.eltaza.otrapp2.holder;

public final class VoidMarker {
}
