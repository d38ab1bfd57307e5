package com.evdedex.infra.controller;

import com.evdedex.infra.utils.EncryptionVersion;

/**
 * Encrypts and decrypts stored values by their EncryptionVersion, with the SDK's one
 * DBEncryptionService. NONE values are stored as they are.
 */
public class DBEncryptionHelper {

    private static DBEncryptionService sEncryptionService;

    private static synchronized DBEncryptionService getEncryptionService() {
        if (sEncryptionService == null) {
            sEncryptionService = new DBEncryptionService();
        }
        return sEncryptionService;
    }

    public static String encrypt(EncryptionVersion version, String plainText) {
        return version == EncryptionVersion.VERSION_1 ? getEncryptionService().encrypt(plainText) : plainText;
    }

    public static String decrypt(EncryptionVersion version, String cipherText) {
        return version == EncryptionVersion.VERSION_1 ? getEncryptionService().decrypt(cipherText) : cipherText;
    }
}
