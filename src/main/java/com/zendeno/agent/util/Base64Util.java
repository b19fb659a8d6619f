package com.zendeno.agent.util;

import java.util.Base64;

public class Base64Util {
    /**
     * Decodes Base64 text; line breaks are allowed. Null when the text is not Base64.
     */
    public static byte[] decode(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
