/*
 * Runs the control connection for an FtpSession on its own thread. It connects, sends USER, then
 * reads server replies in a loop and acts on their three-digit codes. Those codes drive the login
 * and the directory change: PASS after 331, CWD after 230. Error replies end the session. The loop
 * runs until the session's running flag is cleared by disconnect, end of stream or an IOException.
 */
package com.eltaza.otrapp2.util;

import android.text.TextUtils;

import com.eltaza.otrapp2.App;

import java.io.IOException;
import java.io.PrintStream;

public final class FtpSessionRunnable implements Runnable {

    final FtpSession session;

    public FtpSessionRunnable(FtpSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // If the connection fails, the only event is onConnectFailed, after connect() has already
        // reported onError.
        if (session.connect()) {
            session.listener.onConnected();
            try {
                session.writer = new PrintStream(session.socket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                if (session.listener != null) {
                    session.listener.onError(e);
                }
            }
            // Without a user name no login is started, and the loop only waits for replies.
            if (session.user != null) {
                session.writer.print("USER " + session.user + "\n");
                session.writer.flush();
            }
            // Each pass reads up to 4096 bytes, splits them at "\n" and handles each non-empty
            // line.
            while (session.running) {
                try {
                    byte[] data = new byte[4096];
                    int size = session.socket.getInputStream().read(data);
                    // At end of stream, disconnect() clears running. The text then becomes "", so
                    // no line is handled and the loop ends.
                    if (size == -1) {
                        session.disconnect();
                    }
                    String[] lines = (size == -1 ? "" : new String(data, 0, size)).split("\n");
                    for (String line : lines) {
                        if (!TextUtils.isEmpty(line)) {
                            if (session.lineListener != null) {
                                session.lineListener.onLine(line);
                            }
                            // A line shorter than three characters is used whole and matches no
                            // code. A trailing "\r" left over from the split
                            // never reaches the code.
                            String code = line.length() < 3 ? line : line.substring(0, 3);
                            if (App.debugMode) {
                                new StringBuilder("(").append(code).append(") ").append(line);
                                AppUtils.logVerbose();
                            }
                            // Only the last line of a multi-line reply ("230-" ... "230 ") acts.
                            if (line.length() > 3 && line.charAt(3) == '-') {
                                continue;
                            }
                            // Codes not listed here are only passed to lineListener.
                            switch (code) {
                                case "331":
                                    if (session.password != null) {
                                        session.writer.print("PASS " + session.password + "\n");
                                        session.writer.flush();
                                    }
                                    break;
                                // Login succeeded. A CWD for the configured directory follows, and
                                // its 250 reply then reports onDirectoryChanged.
                                case "230":
                                    if (session.listener != null) {
                                        session.listener.onLoggedIn();
                                    }
                                    if (session.directory != null) {
                                        session.writer.print("CWD " + session.directory + "\n");
                                        session.writer.flush();
                                    }
                                    break;
                                case "421":
                                    session.disconnect();
                                    break;
                                case "250":
                                    if (session.listener != null) {
                                        session.listener.onDirectoryChanged();
                                    }
                                    break;
                                // A 550 ends the whole session after reporting onFileNotFound.
                                case "550":
                                    if (session.listener != null) {
                                        session.listener.onFileNotFound();
                                    }
                                    session.disconnect();
                                    break;
                                case "530":
                                    if (session.listener != null) {
                                        session.listener.onLoginFailed();
                                    }
                                    session.disconnect();
                                    break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read failure is reported once and ends the loop without calling
                    // disconnect(), so onDisconnected does not fire.
                    if (session.listener != null) {
                        session.listener.onError(e);
                    }
                    session.running = false;
                }
            }
        } else {
            if (session.listener != null) {
                session.listener.onConnectFailed();
            }
        }
    }
}
