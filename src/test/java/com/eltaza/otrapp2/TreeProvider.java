package com.eltaza.otrapp2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test helper: a folder picked with the system's document picker (the app writes downloads into
 * a document tree). Creates documents as files in a temporary directory.
 */
public final class TreeProvider extends ContentProvider {
    static final String AUTHORITY = "com.eltaza.otrapp2.test.tree";
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "downloads");

    private File dir;

    @Override
    public boolean onCreate() {
        dir = new File(System.getProperty("java.io.tmpdir"), "tree-" + System.nanoTime());
        return dir.mkdirs();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(TREE, extras.getString("_display_name")));
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
