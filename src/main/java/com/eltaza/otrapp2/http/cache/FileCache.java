package com.eltaza.otrapp2.http.cache;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

/**
 * Class for reading from and writing to files located on the smartphone's file system
 */
public class FileCache extends CacheStore {

    /**
     * Ids are appended to this without a separator, so it must end in "/" to name files inside the
     * folder.
     */
    @NonNull
    public String cacheDir = "";

    public FileCache() {
    }

    /**
     * Creates the folder if it is missing. A failure is only logged, so later reads and writes
     * fail with IOException.
     */
    public FileCache(@Nullable File file) {
        if (file == null) {
            // Without a file, the external storage root path is used as the folder.
            cacheDir = Environment.getExternalStorageDirectory().getPath() + "/";
        } else {
            cacheDir = file.getAbsolutePath() + "/";
        }
        File cacheFolder = new File(cacheDir);
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
            Crashlytics.log("Failed to create a cache folder at " + file);
        }
    }

    /**
     * Same folder handling as the File constructor. The name is taken as a path and gets a
     * trailing "/".
     */
    public FileCache(@NonNull String folderName) {
        cacheDir = folderName + "/";

        File cacheFolder = new File(cacheDir);
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
            Crashlytics.log("Failed to create a cache folder at " + folderName);
        }
    }

    /**
     * If the requested item exists in storage, check if its age exceeds the maximum age:
     * If so, update the item and return new content.
     * If it is still within the maximum age, answer with cached content.
     *
     * If there is no cache entry for this item, retrieve and save new content and return it
     *
     * If an error occurs while accessing storage, only an error message is returned
     *
     * @param maxAgeMillis     Entries older than this will be updated. Set to -1 to keep forever
     * @param dataSupplier     Supplier of the content to be saved if the cache did not provide a valid answer
     */
    @Override
    @NonNull
    public final String fetch(@NonNull String id, long maxAgeMillis, @NonNull ContentSupplier dataSupplier) {
        File cacheFile = new File(cacheDir + id);
        // Age in milliseconds, despite the name. For a missing file lastModified is 0, so the age
        // becomes the full epoch time. Example: a file modified 90,000 ms ago with maxAgeMillis
        // 60,000 is refreshed.
        long timeToLive = System.currentTimeMillis() - cacheFile.lastModified();

        // Ignore the max age if it was set to a negative value
        if (!cacheFile.exists() || ((maxAgeMillis >= 0 && timeToLive > maxAgeMillis) && maxAgeMillis > -1)) {
            // No valid entry: fetch new content from the supplier and save it in cache
            String returnData = dataSupplier.get();
            // The supplied content is returned even if saving fails, because save only prints its
            // errors.
            save(id, returnData);
            return returnData;
        }

        try {
            // The cached element is still valid and can be returned
            // The content may also be an error marker from extractData. Only "NFE" removes the
            // entry; other markers are returned as if they were content.
            String content = CachedResponse.extractData(FileUtils.readFileToString(cacheFile, Charset.defaultCharset()));
            // If the cache did not return valid content, delete the entry
            if ("NFE".equals(content)) {
                // With the file gone, the next fetch asks the supplier again.
                delete(id);
            }
            return content;
        } catch (OutOfMemoryError mem) {
            // Errors come back as message text and are never thrown, as the contract above states.
            return mem.getMessage();
        } catch (IOException io) {
            return io.getMessage();
        }
    }

    /**
     * If the requested item's age exceeds the maximum age, update the item and return new content.
     * Otherwise answer with cached content, unless it equals the blacklisted value,
     * in which case new content is retrieved, saved and returned.
     *
     * If an error occurs while accessing storage, only an error message is returned
     *
     * @param maxAgeMillis     Entries older than this will be updated. Set to -1 to keep forever
     * @param dataSupplier     Supplier of the content to be saved if the cache did not provide a valid answer
     * @param blacklist        Cached content that must not be returned
     */
    @NonNull
    public final String fetchUnless(@NonNull String id, long maxAgeMillis, @NonNull ContentSupplier dataSupplier,
                              @NonNull String blacklist) {
        File cacheFile = new File(cacheDir + id);
        // Unlike fetch, a missing file is not refreshed up front. With a non-negative max age the
        // age test refreshes it. With a negative one the read below fails and the IOException
        // message is returned.
        long timeToLive = System.currentTimeMillis() - cacheFile.lastModified();

        // Any negative maxAgeMillis keeps the entry forever. The -1 test repeats the >= 0 test.
        if (maxAgeMillis >= 0 && timeToLive > maxAgeMillis && maxAgeMillis > -1) {
            // Maximum age exceeded: fetch new content from the supplier and save it in cache
            String returnData = dataSupplier.get();
            save(id, returnData);
            return returnData;
        }

        // The cache element is still valid and can be returned
        try {
            String content = CachedResponse.extractData(FileUtils.readFileToString(cacheFile, Charset.defaultCharset()));
            // If the cache did not return valid content, delete the entry
            if ("NFE".equals(content)) {
                // The blacklist check below still runs after this delete.
                delete(id);
            }
            // We do not want to return the blacklist entry
            if (blacklist.equals(content)) {
                // Blacklisted content is treated like an expired entry: it is refreshed, saved and
                // returned.
                String returnData = dataSupplier.get();
                save(id, returnData);
                return returnData;
            } else {
                return content;
            }
        } catch (IOException io) {
            // Only IOException is caught here. Unlike fetch, an OutOfMemoryError propagates to the
            // caller.
            return io.getMessage();
        }
    }

    /**
     * Saves the data to a file on the file system.
     * The file contains simple JSON with a "data" field that holds the actual data in string format
     */
    public final void save(@NonNull String id, @NonNull String data) {
        // Overwrites any existing file for this id. This also resets the modification time, which
        // fetch uses as the entry's age.
        File cacheFile = new File(cacheDir + id);
        // Only fields annotated with @Expose are serialized
        GsonBuilder builder = new GsonBuilder();
        // Writes only app_name, url and data, which is the layout extractData reads back.
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        try {
            // Written as UTF-8. The FileReader in fetch uses the platform default charset, which
            // on Android is UTF-8.
            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(cacheFile), "UTF-8"));
            try {
                jsonWriter.setIndent("  ");
                // The container holds the actual data in "data"
                CachedResponse cachedResponse = new CachedResponse("MediaApp", "http://www.mediaapp.example", data);
                // Delegate the JSON generation to GSON
                gson.toJson(cachedResponse, CachedResponse.class, jsonWriter);
            } finally {
                jsonWriter.close();
            }
        } catch (JsonIOException jioe) {
            // Write failures are only printed. The caller gets no signal, and the file may be
            // absent afterwards.
            jioe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * @return TRUE if this cache contained the file with the given name and its deletion was successful
     */
    @Override
    public final boolean delete(@NonNull String id) {
        File file = new File(cacheDir + id);
        // Returns false for a missing id and for a directory, so a folder is never removed.
        return file.exists() && file.isFile() && file.delete();
    }

    /**
     * Deletes all files whose age exceeds the given number of milliseconds
     *
     * @param maxAgeMillis    Maximum age of a file in milliseconds
     */
    public final void deleteOlderThan(long maxAgeMillis) {
        File cacheFolder = new File(cacheDir);
        File[] cachedFiles = cacheFolder.listFiles();

        // listFiles returns null if the folder is missing or cannot be listed. In that case
        // nothing is deleted.
        if (cachedFiles == null) {
            return;
        }
        for (File cachedFile : cachedFiles) {
            // Subfolders are skipped. Example: maxAgeMillis 86,400,000 removes files last modified
            // more than a day ago.
            if (System.currentTimeMillis() - cachedFile.lastModified() > maxAgeMillis && cachedFile.isFile()) {
                // Try to delete the file
                org.apache.commons.io.FileUtils.deleteQuietly(cachedFile);
            }
        }
    }

    /**
     * Deletes all files that begin with the prefix supplied in the first parameter
     *
     * @param prefix    Prefix of file name
     */
    public final void deleteByPrefix(@NonNull String prefix) {
        File cacheFolder = new File(cacheDir);
        File[] cachedFiles = cacheFolder.listFiles();

        // Same null case as deleteOlderThan: a missing or unlistable folder deletes nothing.
        if (cachedFiles == null) {
            return;
        }
        for (File cachedFile : cachedFiles) {
            // Case-sensitive match on the file name only. Subfolders are skipped, and an empty
            // prefix matches every file.
            if (cachedFile.getName().startsWith(prefix) && cachedFile.isFile()) {
                // Try to delete the file
                org.apache.commons.io.FileUtils.deleteQuietly(cachedFile);
            }
        }
    }
}
