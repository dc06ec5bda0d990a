/*
 * Supplier whose content is always the JSON empty array "[]".
 */
package com.eltaza.otrapp2.http.cache;

public final class EmptyContentSupplier implements ContentSupplier {
    @Override
    public final String get() {
        return "[]";
    }
}
