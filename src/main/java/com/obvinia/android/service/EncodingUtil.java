/*
 * Static helpers that convert between strings and bytes: gzip compression of a string, Base64
 * decoding, single-line Base64 encoding and uppercase hex output. All but toHex hand a null input
 * straight back as null.
 */
package com.obvinia.android.service;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class EncodingUtil {

    public static byte[] gzipCompress(String str) throws IOException {
        if (str == null) {
            return null;
        }

        GZIPOutputStream gzipOS = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream(str.length());
            gzipOS = new GZIPOutputStream(baos);
            gzipOS.write(str.getBytes());
        } finally {
            // The gzip stream is closed before the buffer is read, so its last compressed data and
            // trailer are in the byte array.
            if (gzipOS != null) {
                gzipOS.close();
            }
            if (baos != null) {
                baos.close();
            }
        }
        return baos.toByteArray();
    }

    public static byte[] base64Decode(String str) {
        if (str == null) {
            return null;
        }
        return Base64.decode(str, Base64.DEFAULT);
    }

    public static String base64Encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String toHex(byte[] data, boolean prependZeroX) {
        char[] hexDigits = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        StringBuilder buffy = new StringBuilder();
        if (prependZeroX) buffy.append("0x");
        for(byte b : data) {
            // Masking with 0xFF before shifting keeps a negative byte from giving a negative
            // index. For example, -1 becomes 0xFF, so both digits are 'F'.
            buffy.append(hexDigits[(b & 0xFF) >> 4]);
            buffy.append(hexDigits[b & 0x0F]);
        }
        return buffy.toString();
    }

}
