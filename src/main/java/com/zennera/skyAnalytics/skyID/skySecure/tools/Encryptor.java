/*
 * Encrypts data by building a password from the app itself and handing it to AESEncryptor. getKey
 * hashes the package name joined with a formatted fixed instant. encryptData passes that password
 * along with the same Context, so the package name also serves as the PBKDF2 salt.
 */
package com.zennera.skyAnalytics.skyID.skySecure.tools;

import android.content.Context;

import com.zennera.skyAnalytics.skyID.skySecure.AESBasicEncryptor;

import java.io.UnsupportedEncodingException;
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
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Encryptor {

    Context context;

    public Encryptor(Context context){
        this.context = context ;
    }

    public String encryptData(String data) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, NoSuchProviderException, InvalidKeyException, UnsupportedEncodingException {
        return AESEncryptor.encrypt(context,getKey(context),data);
    }

    public String getKey(Context c){
        try {
            final String ServiceID =  c.getPackageName();
            // Formats the epoch instant new Date(0) in the device's default time zone, so this
            // string, and with it the key, depends on that zone setting.
            String dStr = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",new Locale("fr","MA")).format(new Date(0));
            String baseKey = (ServiceID+dStr) ;
            // SHA-256 over the joined string in the platform default charset, turned to hex by
            // AESBasicEncryptor.toHex and lowercased.
            return AESBasicEncryptor.toHex(MessageDigest.getInstance("SHA-256").digest( baseKey.getBytes())).toLowerCase() ;
        }catch (Exception e){
            // Any failure yields an empty string, which encryptData passes on as the password.
            return "" ;
        }
    }

}
