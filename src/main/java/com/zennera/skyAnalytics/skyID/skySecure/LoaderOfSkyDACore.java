/*
 * Decrypts an encrypted analyzer core from SkyIDManager's directory and loads it as dex in a
 * background AsyncTask. Reflective handles to the loaded class are published in static fields. The
 * task reads the file, records its MD5 and decrypts it with Encrypt, using the key after
 * cesaroDecrypt shifts it. It writes the plaintext to a hidden file in a randomly named folder,
 * loads the class through the shared SkyDexClassLoader, looks up its methods and constructor, then
 * deletes the folder. createInstance works only after a successful load, because it uses the
 * constructor that the task found.
 */
package com.zennera.skyAnalytics.skyID.skySecure;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.zennera.skyAnalytics.skyID.DocumentAnalyzerManager;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDManager;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.utils.DiversUtils;
import com.zennera.skyAnalytics.skyID.utils.ImageJUtils;
import com.zennera.skyAnalytics.skyID.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

public class LoaderOfSkyDACore {
    public static Object skyDocUnivAnalyzerObject;
    private static Constructor skyDocUnivAnalyzerConstructor;
    public static Method AnalyzeMethod ;
    public static Method isTextRecognizerOperationalMethod;
    public static Method isFaceDetectorOperationalMethod;
    public static Method getOCREngineMethod;
    public static Method getFaceDetectionEngineMethod;
    public static Method initEnginesMethod;
    public static Method releaseEnginesMethod;
    /**
     * This field is static but assigned by each constructor, so the most recently built loader's
     * manager receives all later failure and result callbacks.
     */
    public static  DocumentAnalyzerManager documentAnalyzerManager;
    private Activity motherActivity;
    private Class SkyDocUnivAnalyzerClass;
    private SkyDexClassLoader dexClassLoader;

    public LoaderOfSkyDACore(Activity activity, DocumentAnalyzerManager documentAnalyzerManager) {
        motherActivity=activity;
        this.documentAnalyzerManager =documentAnalyzerManager;
    }

    /**
     * Returns at once; AsyncTask.execute must be called on the UI thread, and the outcome arrives
     * later through onPostExecute.
     */
    public void loadDex(String initialKey) {

        new TaskForSkyDACoreLoading(initialKey).execute();

    }

    public static void createInstance(Activity activity,String key) throws Exception{
        try {
            // Before a successful load the constructor field is still null, so this call throws,
            // and the error is reported and rethrown below.
            skyDocUnivAnalyzerObject = skyDocUnivAnalyzerConstructor.newInstance(activity, SkyIDSettings.CoreSettings, SkyIDSettings.ServicesSettings, SkyIDSettings.UserPrams, key);

        } catch (Exception e) {
             handleException(activity,e);
            throw e;
        }

    }
    private static void handleException(Activity activity,Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // runOnUiThread runs at once when already on the UI thread and queues the work otherwise.
        // This method runs on the caller's thread when reached from createInstance, and on the
        // worker thread when reached from the task.
        activity.runOnUiThread(()-> SkyMessenger.communicateMessage(activity, SkyIDSettings.getChannelMessage("998"), "error", 1, SkyIDSettings.getChannelMessage("998"), 0));
       Trace.addTrace(Trace.CRITICAL_TRACE,"LoaderOfSkyDACore","createInstance",sw.toString());
        activity.runOnUiThread(()-> documentAnalyzerManager.handleFailedOperations(activity,5763,"998",SkyIDSettings.getChannelMessage("998","eng")));
        SkyMessenger.isSkyMessengerBlocked=true;
        e.printStackTrace();
    }
    public class TaskForSkyDACoreLoading extends AsyncTask<Void, Void, Exception> {
        String key;
        public TaskForSkyDACoreLoading(String key) {
            this.key = key;
        }

        @Override
        public Exception doInBackground(Void... arg) {

            File dexDirectory = motherActivity.getDir("dex", Context.MODE_PRIVATE);
            // A fresh random folder and a dot-prefixed random file name are made on each load, so
            // loads never share paths.
            File dexInternalStoragePath = new File(dexDirectory, UUID.randomUUID().toString().replace("-", ""));
            File decryptedCore = new File(dexInternalStoragePath, "." + UUID.randomUUID().toString().replace("-", ""));
            if (!dexInternalStoragePath.exists()) {
                dexInternalStoragePath.mkdirs();
            }

            try {
                // Joins the JVM library path and the app's native library directory with ':', the
                // separator DexClassLoader expects.
                String librarySearchPath = System.getProperty("java.library.path", "") + ":" + DiversUtils.getNativeLibraryDir(motherActivity);

                try {

                    File coreToLoad = new File(SkyIDManager.mainDirectory, SkyIDManager.SkyIDCoreName);
                    InputStream instream = new FileInputStream(coreToLoad);
                    byte[] file2Decrypt = new byte[instream.available()];
                    instream.read(file2Decrypt);
                    instream.close();

                    // The hash is taken over the encrypted bytes, before decryption.
                    String MD5Core=Utils.MD5(file2Decrypt);
                    SkyIDSettings.GlobalSettings.put("SkyIDCoreHashValue",MD5Core);
                    Trace.addTrace("info","LoaderOfSkyDACore","CoreHash",MD5Core);
                    // The shifted key string's bytes become the raw AES key, so their length must
                    // be 16, 24 or 32. On failure decodeFile returns null, the write below then
                    // throws, and control lands in the catch.
                    byte[] decryptedData =Encrypt.decodeFile(Encrypt.cesaroDecrypt(key).getBytes(),file2Decrypt);

                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(decryptedCore));
                    bos.write(decryptedData);
                    bos.flush();
                    bos.close();
                    decryptedCore.setReadable(true, false);
                    // The plaintext file is made readable and non-writable before loading, because
                    // recent Android versions refuse to load writable dex files.
                    decryptedCore.setWritable(false, false);
                    // getInstance builds the loader only on its first call; any later load gets
                    // that same instance, and the paths passed here are ignored.
                    dexClassLoader = SkyDexClassLoader.getInstance(decryptedCore.getAbsolutePath(), dexInternalStoragePath.getAbsolutePath(), librarySearchPath, SkyClassLoader.getInstance());
                    SkyDocUnivAnalyzerClass = dexClassLoader.loadClass("com.zennera.skyAnalytics.skyID.skyDACore.SkyDocUnivAnalyzer");

                    AnalyzeMethod = SkyDocUnivAnalyzerClass.getMethod("Analyze", byte[].class, int.class, int.class, int.class);
                    isTextRecognizerOperationalMethod = SkyDocUnivAnalyzerClass.getMethod("isTextRecognizerOperational");
                    isFaceDetectorOperationalMethod = SkyDocUnivAnalyzerClass.getMethod("isFaceDetectorOperational");
                    getOCREngineMethod = SkyDocUnivAnalyzerClass.getMethod("getOCREngine");
                    getFaceDetectionEngineMethod = SkyDocUnivAnalyzerClass.getMethod("getFaceDetectionEngine");
                    releaseEnginesMethod = SkyDocUnivAnalyzerClass.getMethod("releaseEngines");
                    // This constructor signature must match the five arguments that createInstance
                    // passes.
                    skyDocUnivAnalyzerConstructor=SkyDocUnivAnalyzerClass.getConstructor(Context.class, Map.class, Map.class, Map.class, String.class);
                } catch (Exception e) {
                   handleException(motherActivity,e);
                    ImageJUtils.deleteRecursive(dexInternalStoragePath);
                    // The returned exception makes onPostExecute report false; the folder has
                    // already been deleted by this point.
                    return e;
                }

                // On success, the plaintext copy is removed once the class and its methods have
                // been resolved.
                ImageJUtils.deleteRecursive(dexInternalStoragePath);
            } catch (Exception e) {



                e.printStackTrace();
                // This outer catch skips handleException, so these failures reach the manager only
                // as a false result.
                return e;
            }

            return null;
        }

        @Override
        public void onPostExecute(Exception error) {
            documentAnalyzerManager.handleLoadingResult(error == null, key);
        }
    }

}
