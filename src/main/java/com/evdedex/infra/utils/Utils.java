/*
 * Holds small helpers: framework Resources lookup, a format check for certificate pins by prefix
 * and decoded hash length, and hex-to-byte conversion.
 */
package com.evdedex.infra.utils;

import android.content.res.Resources;
import android.util.Base64;

public class Utils {

    private static final String SHA256_PREFIX = "sha256/";
    private static final String SHA1_PREFIX = "sha1/";

    public static Resources getResources() {
        return AndroidFrameworkUtils.getResources();
    }

    /**
     * True for a certificate pin as OkHttp's CertificatePinner takes it: "sha256/" with the base64
     * of a 32-byte hash, or "sha1/" with the base64 of a 20-byte hash.
     */
    public static boolean isValidCertificateKey(String key) {
        if (key == null) {
            return false;
        }
        int hashLength;
        String hash;
        if (key.startsWith(SHA256_PREFIX)) {
            hashLength = 32;
            hash = key.substring(SHA256_PREFIX.length());
        } else if (key.startsWith(SHA1_PREFIX)) {
            hashLength = 20;
            hash = key.substring(SHA1_PREFIX.length());
        } else {
            return false;
        }
        try {
            // The decoded length must match the prefix's hash, e.g. a 44-character base64 sha256
            // pin decodes to 32 bytes; malformed base64 throws and gives false.
            return Base64.decode(hash, Base64.DEFAULT).length == hashLength;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Packs two hex digits per byte, high digit first, so "0aff" gives {0x0a, (byte) 0xff}; a
     * trailing odd digit is dropped, so "abc" gives one byte, 0xab.
     */
    public static byte[] hexStringToByteArray(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length - 1; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }
}
