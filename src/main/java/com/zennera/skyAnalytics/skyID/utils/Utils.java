/*
 * Collects helpers used across the SDK: MD5 hex digests of bytes, files and strings, asset and
 * stream copying, a class-existence check, a reflective 64-bit runtime probe and a timed finish of
 * an activity. postDelayedFinish ties several of them together. After the delay it uses
 * isValidClass on the configured errorReturnIntent to choose between starting that activity and
 * setting a result, then finishes the caller.
 */
package com.zennera.skyAnalytics.skyID.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.CountDownTimer;

import com.zennera.skyAnalytics.skyID.DocumentAnalyzerManager;
import com.zennera.skyAnalytics.skyID.FacebasedAuthenticatorManagerUsingMultipleDocs;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Utils {
    public static boolean isValidClass(String className) {
        try {
            // Any failure to load, including a null name, gives false.
            Class.forName(className);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    public static String MD5(byte[] bytes) {
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            byte[] messageDigest = digest.digest(bytes);

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps a negative byte to 0..255, and padding keeps two chars
                // per byte, so 0x0A gives 0a and the 16-byte digest always yields 32 chars.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public static String MD5File(File file){
        try{
            InputStream fis=new FileInputStream(file);
            // The buffer is sized from available() and filled with one read. Any exception yields
            // the string -1 instead of a digest.
            byte[] buffer= new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            return MD5(buffer);
        }catch(Exception md5e){
            return "-1";
        }
    }
    public static boolean copyAsset(AssetManager assetManager,
                                    String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromAssetPath);
            // The target file is created if missing, then overwritten by the stream.
            new File(toPath).createNewFile();
            out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is reported only through the false return.
            return false;

        }
    }
    public static void copyFile(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Copies until end of stream and closes neither stream, so the caller must close both.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    public static String md5(String s) {
        try {
// Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // Bytes come from the platform default charset. A null string throws out of this
            // method, since only NoSuchAlgorithmException is caught.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

// Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }
    /**
     * Determine if the current Android system is 64-bit.
     * @return boolean true if 64-bit.
     */
    public static boolean is64Bit() {
        try {
            // VMRuntime is a hidden platform class reached by reflection. Any missing class or
            // method, or a failed invoke, ends in the catch and false.
            final Class<?> vmClass = Class.forName("dalvik.system.VMRuntime");
            final Method getMethod = vmClass.getDeclaredMethod("getRuntime");
            if (null == getMethod) return false;
            final Object vm = getMethod.invoke(null);
            if (null == vm) return false;
            final Method is64bitMethod = vmClass.getDeclaredMethod("is64Bit");
            if (null == is64bitMethod) return false;
            final Object is64bit = is64bitMethod.invoke(vm);
            // A non-Boolean answer is treated as not 64-bit.
            if (!(is64bit instanceof Boolean)) return false;
            return (Boolean) is64bit;
        } catch (Throwable e) {
            return false;
        }
    }
    public static void postDelayedFinish(final Activity activity, int duration, final int RESULT_STATUS, final String StatusCode, final String StatusLabel){
        // The interval equals the duration, so onFinish runs once after duration milliseconds and
        // onTick has nothing to do.
        new CountDownTimer(duration, duration) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Intent responseIntent;
                boolean isReturnWithNewIntent=true;
                // Both flags are set up front and reset to false only if the configured class
                // cannot be loaded.
                DocumentAnalyzerManager.isNormalQuit=true;
                FacebasedAuthenticatorManagerUsingMultipleDocs.isNormalQuit=true;
                try {
                    // A null or unloadable errorReturnIntent falls back to a plain result intent.
                    if(Utils.isValidClass(SkyIDSettings.UserPrams.get("errorReturnIntent"))) {
                        responseIntent = new Intent(activity, Class.forName(SkyIDSettings.UserPrams.get("errorReturnIntent")));
                    }else {
                        responseIntent=new Intent();
                        isReturnWithNewIntent=false;
                    }
                    responseIntent.putExtra("StatusCode",StatusCode);
                    responseIntent.putExtra("StatusLabel",StatusLabel);
                    // These flags start the target in a fresh task with the existing task cleared.
                    responseIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // A missing GUID is sent as Integer -1 rather than the stored value.
                    responseIntent.putExtra("GUID", SkyIDSettings.UserPrams.get("GUID") != null ? (Serializable) SkyIDSettings.UserPrams.get("GUID") : (Serializable) Integer.valueOf(-1));

                    // With a new intent the named activity is started; otherwise the intent
                    // becomes this activity's result with RESULT_STATUS.
                    if(isReturnWithNewIntent)
                        activity.startActivity(responseIntent);
                    else
                        activity.setResult(RESULT_STATUS, responseIntent);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    DocumentAnalyzerManager.isNormalQuit=false;
                    FacebasedAuthenticatorManagerUsingMultipleDocs.isNormalQuit=false;
                }

                // Runs in every case, including after ClassNotFoundException.
                activity.finish();
            }

        }.start();
    }
}
