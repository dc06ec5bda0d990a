package com.eltaza.otrapp2.providers;

import b.g.b.b_2;

/**
 * Adds no members of its own; all behaviour comes from the superclass.
 */
public final class GenericFileProvider extends b_2 {
}
