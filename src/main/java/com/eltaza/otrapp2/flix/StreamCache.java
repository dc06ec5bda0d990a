package com.eltaza.otrapp2.flix;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Keeps large downloaded streams as files in the app's cache folder, one file per key.
 */
public final class StreamCache {

    public interface StreamSupplier {
        @Nullable
        InputStream get();
    }

    private static StreamCache instance = null;
    private final File directory;

    private StreamCache(@NonNull File directory) {
        this.directory = directory;
    }

    /**
     * Later calls return the existing instance and ignore their context.
     */
    @NonNull
    public static synchronized StreamCache getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new StreamCache(new File(context.getCacheDir(), "streams"));
        }
        return instance;
    }

    @NonNull
    public static String fileName(@NonNull String key) {
        return key + ".stream";
    }

    @NonNull
    public File getDirectory() {
        return directory;
    }

    /**
     * Returns the stored stream while it is younger than the given age; otherwise stores what the
     * supplier delivers and returns that. Null when the supplier has nothing.
     *
     * @throws IllegalStateException if the cache folder cannot be written
     */
    @Nullable
    public InputStream get(@NonNull String key, @NonNull TimeUnit unit, long maxAge, @NonNull StreamSupplier supplier) {
        final File file = new File(directory, fileName(key));
        if (file.exists() && System.currentTimeMillis() - file.lastModified() <= unit.toMillis(maxAge)) {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        final InputStream fresh = supplier.get();
        if (fresh == null) {
            return null;
        }
        final File part = new File(directory, fileName(key) + ".part");
        OutputStream out = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IllegalStateException("Cannot create " + directory);
            }
            out = new FileOutputStream(part);
            IOUtils.copy(fresh, out);
            out.close();
            if (!part.renameTo(file)) {
                throw new IllegalStateException("Cannot store " + file);
            }
            return new FileInputStream(file);
        } catch (IOException e) {
            FileUtils.deleteQuietly(part);
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(fresh);
        }
    }

    public void delete(@NonNull String key) {
        FileUtils.deleteQuietly(new File(directory, fileName(key)));
    }
}
