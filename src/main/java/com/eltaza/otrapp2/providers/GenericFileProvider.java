/*
 * Declares a FileProvider subclass that adds nothing to the inherited behaviour.
 */
package com.eltaza.otrapp2.providers;

import android.support.v4.content.FileProvider;

public final class GenericFileProvider extends FileProvider {
}
