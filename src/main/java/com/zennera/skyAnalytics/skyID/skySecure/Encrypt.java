package com.zennera.skyAnalytics.skyID.skySecure;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class Encrypt {
    static int letterShift = 5;
    static int digitShift = 5;


    public static byte[] decodeFile(byte[] sKey, byte[] fileData) {

        SecretKeySpec secretKey = new SecretKeySpec(sKey, "AES");

        byte[] decrypted = null;
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            decrypted = cipher.doFinal(fileData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }
    public static String cesaroDecrypt(String message) {

        String encryptedMsg = "";

        /* If shift key is more than 26, the keys will wrap around the alphabet. */
        if (letterShift > 26) {
            letterShift = letterShift % 26;
        } else if (letterShift < 0) {

            letterShift = letterShift % 26 + 26;
        }

        final int length = message.length();
        for (int i = 0; i < length; i++) {
            char current = message.charAt(i);

            if (Character.isLetter(current)) {
                // Decrypt lowercase letters
                if (Character.isLowerCase(current)) {
                    char decrypted = (char) (current - letterShift);
                    /* If this element's ASCII value is outside of the lowercase alphabet's values,
                     * wraparound to the end of the alphabet */
                    if (decrypted < 'a')
                        encryptedMsg += (char) (current + (26 - letterShift));
                    else
                        encryptedMsg += decrypted ;
                }
                // Decrypt uppercase letters
                else if (Character.isUpperCase(current)) {
                    char decrypted = (char) (current - letterShift);
                    /* If this element's ASCII value is outside of the uppercase alphabet's values,
                     * wraparound to the end of the alphabet */
                    if (decrypted < 'A')
                        encryptedMsg += (char) (current + (26 - letterShift));
                    else
                        encryptedMsg += decrypted ;
                }
            } else if (Character.isDigit(current)) {
                char decrypted = (char) (current - letterShift);
                /* If this element's ASCII value is outside of the digit ASCII values,
                 * wraparound to the end of the digit ASCII values */
                if (decrypted < '0')
                    encryptedMsg += (char) (current + (10 - letterShift));
                else
                    encryptedMsg += decrypted ;
            } else {
                encryptedMsg += current;
            }
        }
        return encryptedMsg;
    }
}
