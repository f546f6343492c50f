/*
 * Derives a 256-bit AES key from a password with PBKDF2-HMAC-SHA256, salted with the app's package
 * name. It then encrypts text with AES/CBC/PKCS5Padding under the shared iv and returns Base64
 * without line breaks. getKey separately builds a lowercase hex SHA-256 digest of the package name
 * joined with a formatted date, using toHex for the hex step. All members are static, and the iv
 * array is the only shared state.
 */
package com.zennera.skyAnalytics.skyID.skySecure;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AESBasicEncryptor {
    /**
     * This array is public and mutable, so writing any element changes the IV that every later
     * encrypt call uses.
     */
    public static final byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    //Encrypt the input using a key derived from the given password
    public static String encrypt(Context context, String key, String textToEncrypt) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, NoSuchProviderException {
        SecretKeySpec secretKeySpec = generateKeySpec(context, key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

        // getBytes() uses the platform default charset, which is UTF-8 on Android, so the
        // plaintext bytes depend on that charset.
        byte[] results = cipher.doFinal(textToEncrypt.getBytes());
        return Base64.encodeToString(results, Base64.NO_WRAP); // Base 64 encoding is used so that it can be printed as text

    }

    public static String getKey(Context context) {

        try {
            // Date(0) is formatted in the device's default time zone, so this string, and the hash
            // taken from it, can differ between devices set to different zones.
            String messageToEncode = context.getPackageName() + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", new Locale("fr", "MA")).format(new Date(0));

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encodedhash = digest.digest(
                    messageToEncode.getBytes());
            return toHex(encodedhash).toLowerCase();

        } catch (Exception e) {
            // Any failure returns an empty string instead of throwing.
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        char[] hexArray = new char[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};
        StringBuilder hexChars = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255, so both lookups index 0..15. For example,
            // -1 becomes 255, giving indexes 15 and 15, while an unmasked -1 >>> 4 would be far
            // out of range.
            int v = b & 255;
            hexChars.append(hexArray[v >>> 4]).append(hexArray[v & 15]);
        }
        return hexChars.toString();
    }

    public static SecretKeySpec generateKeySpec(Context context, String password) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // The salt is the package name's bytes, with 22 iterations and 256 bits of output, which
        // yields a 32-byte AES key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), context.getPackageName().getBytes(), 22, 256);
        byte[] arr = skf.generateSecret(spec).getEncoded();
        return new SecretKeySpec(arr, "AES");
    }
}
