/*
 * Plain holder for an entry with an id, a name, a size, a path and an extra text, filled once
 * through the constructor and shown by its name.
 */
package com.eltaza.otrapp2.pojo;

import android.support.annotation.NonNull;

/**
 * A struct to hold a named entry.
 */
public final class NamedEntry {
    /**
     * All fields stay public and writable after construction.
     */
    public long entryId = 0;
    public String name = null;
    public long size = 0;
    public String path = null;
    public String extra = null;
    public NamedEntry(
            final long id,
            @NonNull final String name,
            final long size,
            @NonNull final String path,
            @NonNull final String extra
    ) {
        this.entryId = id;
        this.name = name;
        this.size = size;
        this.path = path;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return name;
    }
}
