/*
 * Encrypts a string with DES in ECB mode with PKCS5 padding, keyed from the UTF-8 bytes of key,
 * and returns the ciphertext as lowercase hex with two characters per byte.
 */
package com.dorvodex.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密（ECB/PKCS5Padding，密钥取key的前8个字节），结果为小写十六进制，可直接作为url参数
 */
public class CipherUtil {

    public static String encrypt(String text, String key) throws Exception {
        // DESKeySpec takes the first 8 key bytes and throws if key encodes to fewer than 8.
        Key secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] bytes = cipher.doFinal(text.getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xff makes a negative byte such as -1 print as ff.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
