/*
 * Plain holder for a wishlist's number, sort index, name, description and creation time; toString
 * shows only the number.
 */
package com.eltaza.otrapp2.pojo;

import android.support.annotation.NonNull;

public final class Wishlist {
    public int number;
    public int sortIndex;
    public String name = "";
    public String description;
    public long createdAt;

    @Override
    public final @NonNull String toString() {
        return "Wishlist#" + number;
    }
}
