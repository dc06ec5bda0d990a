/*
 * Serves the single media source named by mediaPath over HTTP. Each request reads the path once
 * and streams either a remote body fetched through the shared OtrApiClient or a local file.
 * onFailure clears the path and stops the server.
 */
package com.eltaza.otrapp2.http.munix;

import android.content.Context;
import android.support.annotation.NonNull;

import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.Request;

/**
 * Local stream server on port 8181: GET /stream hands out the media at mediaPath (a link or a
 * local file) to a cast device in the same network.
 */
public final class ApiCallback extends NanoHTTPD {

    public WeakReference<Context> contextRef;
    /**
     * Volatile so a value set on another thread is seen by the request threads; while null, every
     * request gets 404.
     */
    public volatile String mediaPath;

    public ApiCallback(@NonNull Context context) {
        super(8181);
        // Only the application context is kept, and weakly, so the server does not hold on to an
        // activity.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Read once into a local, so a concurrent onFailure cannot make it null between the check
        // and its use.
        final String path = mediaPath;
        if (!"/stream".equals(session.getUri()) || path == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            InputStream in;
            // Any path starting with http, https included, is fetched remotely; anything else is
            // opened as a file.
            if (path.startsWith("http")) {
                okhttp3.Response remote = OtrApiClient.getInstance(contextRef.get()).httpClient
                        .newCall(new Request.Builder().url(OtrApiClient.serviceUrl(path)).build()).execute();
                if (!remote.isSuccessful()) {
                    // The unused body of a failed answer is closed so its connection is released.
                    remote.body().close();
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Remote status " + remote.code());
                }
                in = remote.body().byteStream();
            } else {
                in = new FileInputStream(path);
            }
            // Sent chunked, as no content length is taken from either source.
            return newChunkedResponse(Response.Status.OK, "video/mp4", in);
        } catch (IOException e) {
            AppUtils.logStream();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    /**
     * The cast session ended or failed: nothing is streamed any more.
     */
    public void onFailure() {
        mediaPath = null;
        stop();
    }
}
