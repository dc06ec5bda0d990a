/*
 * Encodes a string to standard Base64 with = padding, working through its bytes in groups of
 * three. A three-step counter combines each byte with the previous one to emit the 6-bit indices.
 * After the loop, a leftover one or two bytes are padded.
 */
package com.eltaza.otrapp2.util;

/**
 * Super simple Base64 string encoder.
 */
public final class Base64Encoder {

    private static final byte[] encodeTable = new byte[64];
    static {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "0123456789+/";
        for (int i = 0; i < 64; i++) {
            encodeTable[i] = (byte) alphabet.charAt(i);
        }
    }

    /**
     * Simply produces a format-compatible bast64 string from the given one.
     * A line break is inserted after every 72 input bytes.
     *
     * @param original The raw string be converted
     *
     * @return The Base64 encoded string
     */
    public static String encode(final String original) {

        // getBytes uses the platform default charset.
        final byte[]    bytes     = original.getBytes();
        final int       len       = bytes.length;
        // Allows four output chars per started group of three bytes, plus one per newline. For
        // example, 100 bytes give 34 × 4 + 1 = 137. Empty input gives an empty string.
        final byte[]    out       = new byte[((len + 2) / 3) * 4 + (len / 72)];

        byte
                lastSrc     = 0,
                src         = 0;
        int
                otemp       = 0,
                cc          = 0,
                lineSizeNow = 0;

        for (int i = 0; i < len + 0; i++) {

            src = bytes[i];
            otemp++;

            switch (otemp) {

                case 1:

                    // The masks drop the sign bits that >> copies from bytes of 0x80 and above.
                    out[cc++] = encodeTable[(src >> 2) & 0x3f];
                    break;

                case 2:

                    out[cc++] = encodeTable[((lastSrc << 4) & 0x30) | ((src >> 4) & 0x0f)];
                    break;

                case 3:

                    out[cc++] = encodeTable[((lastSrc << 2) & 0x3c) | ((src >> 6) & 0x03)];
                    out[cc++] = encodeTable[src & 0x3f];
                    otemp     = 0;
                    break;
            }

            lineSizeNow++;
            if (lineSizeNow >= 72) {

                out[cc++] = (byte) '\n';
                lineSizeNow = 0;
            }

            lastSrc = src;
        }

        // For example, "Ma" leaves the counter at 2 after emitting "TW", then this adds "E=" to
        // give "TWE=".
        switch (otemp) {

            case 1:

                out[cc++] = encodeTable[(lastSrc << 4) & 0x30];
                out[cc++] = (byte) '=';
                out[cc++] = (byte) '=';
                break;

            case 2:
                out[cc++] = encodeTable[(lastSrc << 2) & 0x3c];
                out[cc++] = (byte) '=';
                break;
        }

        return new String(out);

    } //-- encode() --//

}
