/*
 * Serves a temporary folder as a document tree through a ContentProvider, so code using
 * DocumentsContract can query, create, delete and open files in it. start records the shared base
 * folder and registers the provider. Document ids are paths below base, so every call maps its uri
 * to a File through file(). query, call and openFile act on the files, while insert, delete and
 * update change nothing.
 */
package com.eltaza.otrapp2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Test helper: the device's storage documents provider (the folder the user picks in the
 * document tree picker) over a temporary folder, with the calls DocumentFile makes.
 */
public final class LocalDocuments extends ContentProvider {

    static final String AUTHORITY = "com.eltaza.otrapp2.test.documents";
    /**
     * Static so the provider instance Robolectric builds sees the folder set in start; start must
     * run before any other call.
     */
    private static File base;

    /** Registers the provider over the folder "root" in base; returns the tree uri of "root". */
    public static Uri start(File folder) {
        base = folder;
        // Creates root so the returned tree uri's document exists from the start.
        new File(base, "root").mkdirs();
        Robolectric.buildContentProvider(LocalDocuments.class).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    static File file(Uri document) {
        // The document id is a path under base: id "root/a.txt" maps to base/root/a.txt.
        return new File(base, DocumentsContract.getDocumentId(document));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File file = file(uri);
        // A missing file gives an empty cursor with the requested columns, which callers read as
        // not existing. Adding by column name skips columns not in the projection, so any
        // projection works.
        MatrixCursor cursor = new MatrixCursor(projection);
        if (file.exists()) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri))
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE);
        }
        return cursor;
    }

    /** android:createDocument and android:deleteDocument of DocumentsContract. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        // endsWith also matches the method names with their "android:" prefix.
        if (method.endsWith("createDocument")) {
            // The new id is the parent id, a slash and the display name: "root" and "a.txt" give
            // "root/a.txt". The mime type is ignored and an empty file is made.
            Uri created = DocumentsContract.buildDocumentUriUsingTree(uri,
                    DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                file(created).createNewFile();
            } catch (IOException e) {
                // call cannot throw checked exceptions, so an I/O failure is wrapped unchecked.
                throw new IllegalStateException(e);
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, created);
        } else if (method.endsWith("deleteDocument") && !file(uri).delete()) {
            throw new IllegalStateException("not deleted: " + uri);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A mode such as "r", "w" or "rw" is turned into ParcelFileDescriptor flags and the file
        // opened directly.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports this type here, folders included; query is what reports the directory
        // mime type.
        return "application/octet-stream";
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
