/*
 * Encrypts a string with AES-256 in CBC mode, using a key stretched from a password. The public
 * encrypt gets its key from generateKeySpec, whose PBKDF2 salt is the app's package name, so one
 * password yields different keys in different apps. The private encrypt runs the cipher. Both the
 * input handed to the cipher and the returned result are Base64 without line breaks.
 */
package com.zennera.skyAnalytics.skyID.skySecure.tools;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class used to encrypt String data.
 */
public abstract class AESEncryptor {

    /**
     * Iteration count passed to PBKDF2; changing it changes every derived key.
     */
    private static final int PBKDF2_DERIVATION_ROUNDS = 22;

    private static final int AES_KEY_SIZE_BITS = 256;

    /**
     * Sixteen bytes, one AES block, which is the IV length CBC requires; this static array is
     * passed on every call.
     */
    private static byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @SuppressWarnings("unused")
    public static String encrypt(Context context, String password,
                                 String message) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchProviderException,
            UnsupportedEncodingException, InvalidAlgorithmParameterException,
            NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException {
        // The message is Base64-encoded before encryption, so the cipher sees Base64 text rather
        // than the raw UTF-8 bytes. For example, 3 UTF-8 bytes become 4 Base64 bytes, which PKCS5
        // pads to one 16-byte block, returned as 24 Base64 characters.
        byte[] encryptedBytes = encrypt(generateKeySpec(context, password), iv,
                Base64.encode(message.getBytes("UTF-8"), Base64.NO_WRAP));
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }

    private static byte[] encrypt(SecretKeySpec sks, byte[] iv, byte[] message)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(iv));
        return cipher.doFinal(message);
    }

    public static SecretKeySpec generateKeySpec(Context context, String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchProviderException {

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");

        // The salt is the package name in the platform default charset. 256 is the key length in
        // bits, giving a 32-byte AES key. A null password throws NullPointerException at
        // toCharArray.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), context.getPackageName().getBytes(),
                AESEncryptor.PBKDF2_DERIVATION_ROUNDS, AESEncryptor.AES_KEY_SIZE_BITS);

        SecretKey key = factory.generateSecret(spec);

        // Rewraps the raw PBKDF2 output as an AES key so Cipher.init accepts it.
        return new SecretKeySpec(key.getEncoded(), "AES");
    }

}
