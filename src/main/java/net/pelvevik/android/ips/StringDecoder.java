package net.pelvevik.android.ips;

/**
 * Static helpers only; the private constructor keeps instances from being made.
 */
final class StringDecoder {

    private StringDecoder() {
    }

    /**
     * Hands back the hidden string as it is given: the code's hidden strings are not decoded.
     */
    static String decrypt(String encoded) {
        return encoded;
    }
}
