/*
 * Runs on a worker thread to build a list of files from three sources and hands it to a callback
 * on the UI thread. Local folders are searched recursively, with a depth limit and a filter.
 * Embedded assets are listed through the AssetManager. Remote JSON file lists are downloaded and
 * turned into RemoteFile entries. Every source adds to one shared results list, which can then be
 * sorted newest-first. The static setters must be called before execute(), because doInBackground
 * reads those fields.
 */
package com.eltaza.otrapp2.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sammelt Dateien in einem Dateisystem
 */
public class FileListTask extends AsyncTask<File, Integer, File[]> {

    /**
     * Context-Referenz
     */
    private WeakReference<Context> contextRef = null;

    /**
     * maximale Tiefe beim rekursiven Durchsuchen von Ordnern
     */
    private int maxDepth = 2;

    /**
     * Dateinamen-Prefix
     */
    private String namePrefix = null;

    /**
     * Dateinamen-Suffix
     */
    private String nameSuffix = null;

    /**
     * Sortierung nach Datum
     */
    private boolean sortByDate = false;

    /**
     * auch eingebettete Standarddateien (Assets) einbeziehen?
     */
    private boolean includeAssets = false;

    /**
     * Bezeichnung des Task
     */
    private String label = null;

    /**
     * Callback
     */
    private FileListCallback listener = new FileListCallback() {
        // The default callback only logs each found path. Callers replace it through setCallback.
        @Override
        public void onFilesFound(File[] files) {
            for (File file : files) {
                Log.i(FileListTask.class.getName(), "File: " + file.getAbsolutePath());
            }
        }
    };

    /**
     * die gefundenen Files
     */
    private final List<File> results = new ArrayList<>();

    /**
     * interner Filter
     */
    private final class ValidFileFilter implements FileFilter {

        private ValidFileFilter() {
        }

        @Override
        public boolean accept(File pathName) {
            // Directories always pass the filter so that scanDirectory can descend into them. A
            // plain file passes only if it matches the prefix and suffix, where a null prefix or
            // suffix accepts any name.
            return pathName.isDirectory() ||
                    (
                            (namePrefix == null || pathName.getName().startsWith(namePrefix)) &&
                                    (nameSuffix == null || pathName.getName().endsWith(nameSuffix))
                    );
        }
    }

    /**
     * von Dateisystem unabh&auml;nige Datei (z.B. Web-, Asset-Datei)
     */
    public static class VirtualFile extends File {

        private String path = null;
        private String name = null;

        public VirtualFile(String path) {
            super(path);
            setPath(path);
        }

        /**
         * The name is the text after the last slash, so "docs/a.txt" gives "a.txt". The path is
         * kept exactly as passed in, and getPath and getAbsolutePath both return it unchanged.
         */
        public void setPath(String path) {
            this.path = path;
            if (this.path.contains("/")) {
                this.name = this.path.substring(this.path.lastIndexOf("/") + 1);
            }
        }

        @NonNull
        @Override
        public String getAbsolutePath() {
            return this.path;
        }

        @NonNull
        @Override
        public String getPath() {
            return this.path;
        }

        @NonNull
        @Override
        public String getName() {
            return this.name;
        }
    }

    /**
     * Remote-File abgeleitet von File
     * (wird dennoch als File-Objekt weitergegeben!)
     */
    public static final class RemoteFile extends VirtualFile {

        private String fileName = null;

        long uploadTime = 0;

        /**
         * The path holds the download URL, and getName returns the original file name from the
         * server list.
         */
        public RemoteFile(String fileName, String downloadUrl) {
            super(downloadUrl);
            setPath(downloadUrl);
            this.fileName = fileName;
        }

        @NonNull
        @Override
        public String getName() {
            return this.fileName;
        }

        /** The upload time from the server list, which the date sort compares. */
        @Override
        public long lastModified() {
            return this.uploadTime;
        }
    }

    /**
     * Callback
     */
    public interface FileListCallback {
        /**
         * gefundene Dateien
         *
         * @param files Dateien
         */
        void onFilesFound(File[] files);
    }

    /**
     * statische Klasse für den Task
     */
    public static final class TaskHolder {

        public FileListTask task = null;

        public TaskHolder(Context context) {
            task = new FileListTask(context);
        }
    }

    @Override
    protected File[] doInBackground(File... files) {
        // The File varargs are the start positions: plain Files are local folders, RemoteFiles are
        // list URLs, and other VirtualFiles are asset folders.
        return collectFiles(files);
    }

    @Override
    protected void onPostExecute(File[] files) {
        // Runs on the UI thread after doInBackground. If the callback is null, the result is
        // dropped.
        if (listener != null) {
            listener.onFilesFound(files);
        }
    }

    /*
     * statische Zugriffsmethoden auf die Einstellungen eines Tasks
     */

    public static FileListCallback setCallback(FileListTask task, FileListCallback callback) {
        // Each static setter writes the task's field directly and returns the value it was given.
        task.listener = callback;
        return callback;
    }

    public static String setNameSuffix(FileListTask task, String suffix) {
        task.nameSuffix = suffix;
        return suffix;
    }

    public static boolean enableSortByDate(FileListTask task) {
        task.sortByDate = true;
        return true;
    }

    public static int setExtendedDepth(FileListTask task) {
        // This raises the limit from 2 to 3. Because of the check in scanDirectory, recursion then
        // reaches depth 4 instead of depth 3.
        task.maxDepth = 3;
        return 3;
    }

    public static FileListCallback getCallback(FileListTask task) {
        return task.listener;
    }

    /**
     * Konstruktor
     *
     * @param context Context
     */
    public FileListTask(Context context) {
        // Only a weak reference is kept, so the task does not keep the Context alive.
        // addAssetFiles reads the Context back from it.
        contextRef = new WeakReference<>(context);
    }

    /**
     * sammelt rekursiv Dateien in Ordnern und gibt diese zur&uuml;ck
     *
     * @param files Startpositionen
     * @return Ergebnisliste
     */
    private File[] collectFiles(File... files) {
        // With no start positions there is no result at all (null), which is different from an
        // empty array.
        if (files == null) {
            return null;
        }
        // Local folders are scanned first. Only these entries go through the duplicate check in
        // scanDirectory.
        for (File file : files) {
            if (!(file instanceof VirtualFile)) {
                scanDirectory(file, 0);
            }
        }
        // The asset root is listed with an empty path, so each entry's path becomes "/" followed
        // by its name.
        if (includeAssets) {
            addAssetFiles(new VirtualFile(""));
        }
        for (File file : files) {
            if (file instanceof RemoteFile) {
                RemoteFile rFile = (RemoteFile) file;
                try {
                    // The download is synchronous, which is acceptable here because this runs on
                    // the worker thread.
                    HttpURLConnection connection = (HttpURLConnection) new URL(rFile.getAbsolutePath()).openConnection();
                    String content = AppUtils.readStreamToString(connection.getInputStream());
                    connection.disconnect();
                    JSONObject object = new JSONObject(content);
                    // The response must contain xml_file_download.filelist. Each entry supplies
                    // original_filename, a URL-encoded download_url and an uploaded time.
                    JSONArray array = object.getJSONObject("xml_file_download").getJSONArray("filelist");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject listObject = array.getJSONObject(i);
                        String originalFileName = listObject.getString("original_filename");
                        String downloadUrl = URLDecoder.decode(listObject.getString("download_url"), "UTF-8");
                        // The time is parsed as two-digit year-month-day plus time, using the
                        // device's default locale and time zone. The result becomes the
                        // RemoteFile's lastModified value.
                        long uploadTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault())
                                .parse(listObject.getString("uploaded")).getTime();
                        // The remote list uses the same prefix and suffix rules as the local
                        // filter, but applies them to the original file name rather than the URL.
                        if ((this.namePrefix == null || originalFileName.startsWith(this.namePrefix)) &&
                                (this.nameSuffix == null || originalFileName.endsWith(this.nameSuffix))) {
                            RemoteFile remoteFile = new RemoteFile(originalFileName, downloadUrl);
                            // uploadTime is what lastModified() returns for the date sort below.
                            remoteFile.uploadTime = uploadTime;
                            results.add(remoteFile);
                        }
                    }
                } catch (MalformedURLException e) {
                    // If any of these exceptions occurs, the rest of this list is skipped. Entries
                    // added before the failure stay in the results, and the next start position is
                    // still processed.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (file instanceof VirtualFile) {
                addAssetFiles(file);
            }
        }
        if (sortByDate) {
            Collections.sort(results, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Larger timestamps come first, so the newest file leads. Collections.sort is
                    // stable, so entries with equal times keep the order in which they were
                    // collected.
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    } else if (f1.lastModified() < f2.lastModified()) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        // Returns an empty array, not null, when nothing matched.
        return results.toArray(new File[results.size()]);
    }

    /**
     * eingebettete Assetdateien hinzuf&uuml;gen
     *
     * @param directory (virtuelles) Verzeichnis
     */
    private void addAssetFiles(File directory) {
        // Real filesystem folders are ignored here, because only asset paths can be listed.
        if (!(directory instanceof VirtualFile)) {
            return;
        }
        AssetManager manager = contextRef.get().getResources().getAssets();
        try {
            // Only the direct entries of the asset folder are listed; unlike scanDirectory, this
            // does not recurse.
            String[] files = manager.list(directory.getPath());
            if (files != null) {
                for (String fileName : files) {
                    if ((this.namePrefix == null || fileName.startsWith(this.namePrefix)) &&
                            (this.nameSuffix == null || fileName.endsWith(this.nameSuffix))) {
                        this.results.add(new VirtualFile(directory.getPath() + "/" + fileName));
                    }
                }
            }
        } catch (IOException e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.logDebug();
            e.printStackTrace();
        }
    }

    /**
     * durchsucht rekursiv alle Verzeichnisse beginnend bei den &bdquo;Startpositionen&rdquo;
     * und sammelt die Dateien in der Ergebnisliste
     *
     * @param file  Startposition
     * @param depth aktuelle Rekursionstiefe
     */
    private void scanDirectory(File file, int depth) {
        // The start folder is depth 0. With maxDepth 2, folders at depths 0 to 3 are listed, and a
        // call at depth 4 returns straight away.
        if (depth > this.maxDepth + 1) {
            return;
        }
        File[] files = file.listFiles(new ValidFileFilter());
        // listFiles returns null for a path that is not a readable folder, so that start position
        // adds nothing.
        if (files == null) {
            return;
        }
        for (File childFile : files) {
            if (!childFile.isDirectory()) {
                boolean contains = false; // is already in results
                for (File existingFile : this.results) {
                    // A file is skipped if a file with the same length and the same name, ignoring
                    // case, is already in the results. For example, "Show.avi" and "show.AVI" with
                    // equal sizes in two folders are kept once, and whichever is found first
                    // stays.
                    if (existingFile.length() == childFile.length() &&
                            existingFile.getName().equalsIgnoreCase(childFile.getName())) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    this.results.add(childFile);
                }
            } else {
                scanDirectory(childFile, depth + 1);
            }
        }
    }

    @Override
    protected void onPreExecute() {
    }

}
