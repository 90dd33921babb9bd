package se.talmevia.util;

import android.util.Base64;

/**
 * Base64 for the HTTP Basic header; flags are android.util.Base64's, 2 being NO_WRAP.
 */
public class Base64Compat {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
