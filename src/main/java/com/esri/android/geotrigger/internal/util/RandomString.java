package com.esri.android.geotrigger.internal.util;

import java.util.Random;

/**
 * Random strings of letters and digits, used to tag the log lines of one request.
 */
public final class RandomString {

    private static final String SYMBOLS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    private RandomString() {
    }

    /**
     * Returns a string of the given length, each character a random letter or digit.
     */
    public static String getString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length())));
        }
        return sb.toString();
    }
}
