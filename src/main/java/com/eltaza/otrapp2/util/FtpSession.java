package com.eltaza.otrapp2.util;

import com.eltaza.otrapp2.pojo.DownloadItem;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Verwaltet eine FTP-Verbindung. (&quot;Session&quot;)
 */
public final class FtpSession {

    /**
     * (Host-)Name des Servers
     */
    private String host = null;
    /**
     * Benutzername
     */
    String user = null;
    /**
     * Passwort
     */
    String password = null;
    /**
     * Portnummer
     */
    private int port = 0;
    /**
     * Verzeichnisname (absoluter Pfad)
     */
    String directory = null;

    /**
     * Socket
     */
    Socket socket = null;

    /**
     * Datenausgabe
     */
    PrintStream writer = null;

    /**
     * LineListener
     */
    public LineListener lineListener = null;

    /**
     * l&auml;uft der FTP-Client?
     */
    boolean running = true;

    /**
     * SessionListener
     */
    SessionListener listener = null;


    /**
     * Erzeugt ein FtpSession-Objekt.
     * (Verbindung zu einem Server herstellen, Benutzer anmelden, in ein Verzeichnis wechseln)
     *
     * @param host      Server
     * @param user      Benutzername
     * @param password  Passwort
     * @param port      Portnummer
     * @param directory Verzeichnisname (absoluter Pfad)
     */
    public FtpSession(String host, String user, String password, int port, String directory, SessionListener listener) {
        // Only stores the settings; no connection is opened here. Connecting, login and the
        // directory change are driven by FtpSessionRunnable from the server replies.
        this.host = host;
        this.user = user;
        this.password = password;
        this.port = port;
        this.directory = directory;
        this.listener = listener;
    }

    /**
     * Verbindung trennen
     *
     * @see SessionListener#onDisconnected()
     */
    public final void disconnect() {
        // running is cleared first so the reader loop in FtpSessionRunnable ends after the chunk
        // it is handling. Lines still left in that chunk are processed.
        running = false;
        listener.onDisconnected();
        // A socket that is already closed, or was never opened, is left alone. A failing close is
        // reported through onError, but the session stays marked as not running.
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        }
    }

    /**
     * Startet die Sitzung auf einem Daemon-Thread (FtpSessionRunnable).
     */
    public final void start() {
        Thread thread = new Thread(new FtpSessionRunnable(this));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Verbindung herstellen
     *
     * @return Erfolg?
     * @see SessionListener#onError(Exception)
     */
    final boolean connect() {
        try {
            // This blocks until the TCP connection is up or fails, so it runs on the
            // FtpSessionRunnable thread, not on the caller's.
            socket = new Socket(host, port);
            socket.setKeepAlive(true);
            return true;
        } catch (UnknownHostException e) {
            if (listener != null) {
                listener.onError(e);
            }
            return false;
        } catch (IOException | IllegalArgumentException e) {
            if (listener != null) {
                listener.onError(e);
            }
            return false;
        }
    }

    /**
     * benutzerdefinierter Listener
     */
    public interface SessionListener {

        /**
         * Verbindung hergestellt
         */
        void onConnected();

        /**
         * Verbindung nicht hergestellt
         *
         * @see #onError(Exception)
         */
        void onConnectFailed();

        /**
         * angemeldet
         *
         * @see #onLoginFailed()
         */
        void onLoggedIn();

        /**
         * nicht angemeldet
         *
         * @see #onLoggedIn()
         */
        void onLoginFailed();

        /**
         * in das Verzeichnis gewechselt
         */
        void onDirectoryChanged();

        /**
         * Dateiname nicht gefunden
         */
        void onFileNotFound();

        /**
         * Client wurde getrennt
         */
        void onDisconnected();

        /**
         * Ausnahme (IOException)
         *
         * @param e Ausnahme
         */
        void onError(Exception e);
    }

    /**
     * Basisklasse eines benutzerdefinierten Listeners
     */
    public static abstract class SessionListenerAdapter implements SessionListener {
    }

    /**
     * Listener f&uuml;r Zeilenserver (hier: Antworten des FTP-Servers)
     */
    public interface LineListener {
        void onLine(String line);
    }

    /**
     * Base for ftp4j transfer callbacks that turns the byte counts ftp4j reports into cumulative
     * progress; subclasses only implement onProgress.
     */
    public static abstract class FtpTransferListener implements FTPDataTransferListener {

        private long bytesDone = 0;
        public long totalBytes = 0;
        private DownloadItem task;

        public FtpTransferListener(DownloadItem task) {
            this.task = task;
        }

        @Override
        public final void started() {
            new StringBuilder("V::FTP started() '").append(task.title).append("'");
            AppUtils.logVerbose();
        }

        @Override
        public final void transferred(int length) {
            // bytesDone is never reset, so one listener instance covers exactly one transfer;
            // reusing it would make the count continue from the previous total.
            bytesDone += length;
            // totalBytes must be set by the owner before data arrives. Because this is
            // floating-point division, a total of 0 gives Infinity (or NaN for 0/0) instead of
            // throwing. Example: 1536 of 4096 bytes gives 37.5.
            double percent = ((double) bytesDone / (double) totalBytes) * 100;
            // Locale.US forces a dot as the decimal separator whatever the device locale is, e.g.
            // "37.50%".
            String percentString = String.format(Locale.US, "%.2f%%", percent);
            onProgress(bytesDone, totalBytes, percentString);
        }

        @Override
        public void completed() {
            new StringBuilder("V::FTP completed() '").append(task.title).append("'");
            AppUtils.logVerbose();
        }

        @Override
        public void aborted() {
            new StringBuilder("V::FTP aborted() '").append(task.title).append("'");
            AppUtils.logVerbose();
        }

        @Override
        public void failed() {
            new StringBuilder("V::FTP failed() '").append(task.title).append("'");
            AppUtils.logVerbose();
        }

        /**
         * Called after every chunk with the cumulative byte count, the total and the formatted
         * percentage.
         */
        public abstract void onProgress(long done, long total, String percent);
    }
}
