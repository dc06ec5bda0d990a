/*
 * Keeps one shared ApiCallback HTTP server together with the device's Wi-Fi address. startStream
 * points the server at a media path, restarts it, and returns a URL built from that address.
 * getInstance must be called first and refreshes the server's context on every call.
 * isFfmpegInstalled is a standalone check that starts a binary load when the file is missing.
 */
package com.eltaza.otrapp2.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.eltaza.otrapp2.http.munix.ApiCallback;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class StreamServerManager {

    public ApiCallback server;
    private String hostAddress;
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile StreamServerManager instance;

    private StreamServerManager(@NonNull final Context context) {
        this.server = new ApiCallback(context);
        // The address is read once, so later network changes are not reflected in URLs.
        this.hostAddress = getHostIPAddress(context);
    }

    public static StreamServerManager getInstance(@NonNull final Context context) {
        if (instance == null) {
            synchronized (StreamServerManager.class) {
                if (instance == null) {
                    instance = new StreamServerManager(context);
                }
            }
        }
        // Replaces the context on every call, even for an existing instance. It is held weakly and
        // as the application context, so no Activity is retained.
        instance.server.contextRef = new WeakReference<>(context.getApplicationContext());
        return instance;
    }

    /**
     * Start Stream Server and return the needed url
     * @param path     Media Path
     * @return         returns the Media Url
     */
    public final String startStream(@NonNull final String path) {
        final String serverAddress = "http://" + hostAddress + ":8181/stream";
        new StringBuilder("V::Attempt to stream ").append(path).append(" from ").append(serverAddress);
        AppUtils.logStream();
        final ApiCallback streamServer = this.server;
        AppUtils.log();
        // The path is set before the restart so the new server run serves it.
        streamServer.mediaPath = path;

        try {
            final NanoHTTPD httpd = this.server;
            // Stop, then start as a daemon with NanoHTTPD's default read timeout. On IOException
            // the URL is still returned even though the server may not be running.
            httpd.stop();
            httpd.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (final IOException e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.logStream();
            e.printStackTrace();
        }

        return serverAddress;
    }

    /**
     * Returns true only if the ffmpeg file already exists in filesDir. Otherwise it starts
     * loadBinary with no handler and returns false whatever the load outcome.
     */
    public static boolean isFfmpegInstalled(@NonNull final Context context) {
        final String filename = new File(context.getFilesDir(), "ffmpeg").getAbsolutePath();
        final File file = new File(filename);
        final boolean fileExists = file.exists();

        if (!fileExists) {
            try {
                FFmpeg.getInstance(context).loadBinary(null);
            } catch (final FFmpegNotSupportedException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    private static String getHostIPAddress(@NonNull final Context context) {

        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // The address comes in little-endian byte order.
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }
}
