package com.eltaza.otrapp2.decoder;

import android.net.Uri;

/**
 * Holds the decoder screen's current request: its mode and the input and output it chose.
 */
public final class DecoderManager {

    private static final DecoderManager instance = new DecoderManager();

    public DecodeRequest logger = null;

    public static DecoderManager getInstance() {
        return instance;
    }

    public DecodeRequest getLogger() {
        return logger;
    }

    public static final class DecodeRequest {

        public final boolean verify;
        public Uri inputUri = null;
        public Uri outputUri = null;

        public DecodeRequest(boolean verify) {
            this.verify = verify;
        }
    }
}
