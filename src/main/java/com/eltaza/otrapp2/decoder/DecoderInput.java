package com.eltaza.otrapp2.decoder;

/**
 * A line of the decoder's log, posted by DecoderIntentService for the decoder screen.
 */
public final class DecoderInput {

    public final String value;

    public DecoderInput(String value) {
        this.value = value;
    }
}
