package com.evmetia.sdk.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the stored licence file. AES in counter mode is its own inverse, so the one method
 * serves both EvmetiaSdk.decryptLicense and EvmetiaSdk.encryptLicense.
 */
public class CryptHelper {
    private CryptHelper() {}

    public static byte[] decrypt(byte[] data, String key) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }
}
