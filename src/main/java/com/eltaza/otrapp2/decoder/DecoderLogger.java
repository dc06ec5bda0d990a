package com.eltaza.otrapp2.decoder;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * The parameters of one decoder run, and the way CDecoder and the native library report to the
 * run's {@link DecoderViewCallback} (the static listener). The library reads the run in progress
 * ({@link #current}): the client parameters of the key request and the overwrite setting.
 */
public final class DecoderLogger {

    public static DecoderViewCallback listener = null;

    /** The run in progress (read by the native library). */
    static DecoderLogger current = null;

    public final WeakReference<Context> context;
    public final String email;
    public final String password;
    /** Client details the library adds to the key request ("&M=...&VN=..."). */
    final String clientParams;
    /** Path of the input for the library; a run on file descriptors has none. */
    public String inputPath = null;
    /** Verify the input before anything else. */
    public final boolean cancelable;
    /** Verify only: the run ends after the check. */
    public final boolean resumeRequired;
    /** Keep an existing output (read by the library). */
    final boolean dontOverwrite;
    /** Delete the input after decoding. */
    public final boolean debugMode;
    /** Messages in English. */
    public final boolean notify;

    public DecoderLogger(Context context, String email, String password, String clientParams, boolean decode,
                         boolean check, boolean dontOverwrite, boolean deleteOriginal, boolean english) {
        this.context = new WeakReference<>(context);
        this.email = email;
        this.password = password;
        this.clientParams = clientParams;
        this.resumeRequired = !decode;
        this.cancelable = check;
        this.dontOverwrite = dontOverwrite;
        this.debugMode = deleteOriginal;
        this.notify = english;
        current = this;
    }

    public static void setListener(DecoderViewCallback callback) {
        listener = callback;
    }

    static void setProgress(int progress) {
        listener.onProgress(progress);
    }

    static void sendMessage(String message) {
        listener.onMessage(message);
    }

    static String formatMessage(int resId, Object[] args) {
        return listener.getString(resId, args);
    }

    /**
     * The English text for an English run, else the app's string.
     */
    static String formatMessageWithDefault(int resId, Object[] args, String strDefault) {
        return current.notify ? strDefault : formatMessage(resId, args);
    }

    static void printMessage(int resId, Object[] args) {
        sendMessage(formatMessage(resId, args));
    }

    static void printMessageWithDefault(int resId, Object[] args, String strDefault) {
        sendMessage(formatMessageWithDefault(resId, args, strDefault));
    }

    /**
     * The decoded file was written to path.
     */
    static void notifyFinished(String path) {
        listener.onFinished();
    }

    static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * A decoding needs the input and the account's e-mail and password.
     */
    static boolean validateInput(String uri, String email, String password) {
        return !TextUtils.isEmpty(uri) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password);
    }
}
