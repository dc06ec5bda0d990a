package com.eltaza.otrapp2.decoder;

/**
 * What a decoder run reports (DecoderIntentService implements it; CDecoder and the native
 * library call it through DecoderLogger).
 */
public interface DecoderViewCallback {

    void onStart();

    /** The check of the input begins. */
    void onReset();

    /** The decoding begins. */
    void onAbort();

    /** Result of the check: 0 the file is OK, 1 it is not, 2 the check failed. */
    void onCheckStatus(int status);

    /** Percent of the check or of the decoding. */
    void onProgress(int progress);

    void onSuccess();

    /** The run ended. */
    void onError();

    /** A line for the log. */
    void onMessage(String message);

    String getString(int res, Object[] args);

    /** The decoded file was written. */
    void onFinished();
}
