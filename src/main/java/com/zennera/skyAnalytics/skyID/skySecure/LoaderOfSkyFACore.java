/*
 * Decrypts the liveness core from SkyIDManager's directory and loads it as dex in a background
 * AsyncTask. It then creates one instance of the loaded class and publishes that object and its
 * reflected methods in static fields. The steps match the analyzer loader: read the file, record
 * its MD5, decrypt with Encrypt and the cesaroDecrypt-shifted key, write a hidden plaintext file
 * in a random folder, and load it through the shared SkyDexClassLoader. The differences here are
 * that the code cache directory is the optimized directory, the instance is built inside the task,
 * and cause names the failing stage.
 */
package com.zennera.skyAnalytics.skyID.skySecure;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.zennera.skyAnalytics.skyID.FacebasedAuthenticatorManagerUsingMultipleDocs;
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

public class LoaderOfSkyFACore {

    public static Method initSkyLivenessMethod;
    public static Method checkLivenessMethod;
    public static Method onDestroyMethod;
    public static Method isFaceDetectorOperationalMethod;
    public static Method cropFacesMethod;
    /**
     * This stays null until a load succeeds, because it is created inside the background task with
     * the no-argument constructor.
     */
    public static Object skyLivenessObject;
    FacebasedAuthenticatorManagerUsingMultipleDocs facebasedAuthenticatorManagerUsingMultipleDocs;
    Constructor SkyLivenessConstructor;
    Activity motherActivity;
    Class SkyLivenessClass;
    private SkyDexClassLoader dexClassLoader;

    public LoaderOfSkyFACore(Activity activity, FacebasedAuthenticatorManagerUsingMultipleDocs facebasedAuthenticatorManagerUsingMultipleDocs) {
        this.facebasedAuthenticatorManagerUsingMultipleDocs = facebasedAuthenticatorManagerUsingMultipleDocs;
        this.motherActivity = activity;
    }

    public void loadDex(String initialKey) {

        // Returns at once; the outcome reaches the manager through onPostExecute on the UI thread.
        new LoaderOfSkyFACore.TaskForSkyFACoreLoading(initialKey).execute();
    }

    public class TaskForSkyFACoreLoading extends AsyncTask<Void, Void, Exception> {
        String key;

        public TaskForSkyFACoreLoading(String key) {
            this.key = key;
        }

        @Override
        public Exception doInBackground(Void... arg) {
            // Reassigned before each stage so that the catch can label its trace. For example, if
            // decodeFile returns null, the write throws while cause still holds the decryption
            // message.
            String cause = "";
            File dexDirectory = motherActivity.getDir("dex", Context.MODE_PRIVATE);
            File dexInternalStoragePath = new File(dexDirectory, UUID.randomUUID().toString().replace("-", ""));
            File decryptedCore = new File(dexInternalStoragePath, "." + UUID.randomUUID().toString().replace("-", ""));
            if (!dexInternalStoragePath.exists()) {
                dexInternalStoragePath.mkdirs();
            }

            try {
                // ':' is the separator DexClassLoader expects between library directories.
                String librarySearchPath = System.getProperty("java.library.path", "") + ":" + DiversUtils.getNativeLibraryDir(motherActivity);

                try {
                    cause = "SKI ID Reading failed";
                    File coreToLoad = new File(SkyIDManager.mainDirectory, SkyIDManager.SkyIDCoreName);
                    InputStream inputStream = new FileInputStream(coreToLoad);
                    byte[] file2Decrypt = new byte[inputStream.available()];
                    inputStream.read(file2Decrypt);
                    inputStream.close();

                    String MD5Core=Utils.MD5(file2Decrypt);
                    SkyIDSettings.GlobalSettings.put("SkyIDCoreHashValue",MD5Core);
                    Trace.addTrace("info","LoaderOfSkyDACore","CoreHash",MD5Core);

                    cause = "SKI ID Decryption failed";
                    // The shifted key string's bytes become the raw AES key, so their length must
                    // be 16, 24 or 32 for decryption to succeed.
                    byte[] decryptedData = Encrypt.decodeFile(Encrypt.cesaroDecrypt(key).getBytes(), file2Decrypt);

                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(decryptedCore));
                    bufferedOutputStream.write(decryptedData);
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    decryptedCore.setReadable(true, false);
                    // The file is marked non-writable before loading, because recent Android
                    // versions reject writable dynamically loaded dex files.
                    decryptedCore.setWritable(false, false);
                    cause = "SKI ID Loading failed";
                    // The optimized directory here is the code cache directory. getInstance still
                    // ignores all of these arguments if a loader already exists, including one
                    // built by the analyzer loader.
                    dexClassLoader = SkyDexClassLoader.getInstance(decryptedCore.getAbsolutePath(), motherActivity.getCodeCacheDir().getAbsolutePath(), librarySearchPath, SkyClassLoader.getInstance());
                    cause = "SKI ID SkyLivenessClass Loading failed";
                    SkyLivenessClass = dexClassLoader.loadClass("com.zennera.skyAnalytics.skyID.skyFACore.core.services.SkyLiveness");
                    cause = "SKI ID SkyLivenessConstructor Loading failed";
                    SkyLivenessConstructor=SkyLivenessClass.getConstructor();
                    cause = "SKI ID skyLivenessObject Loading failed";
                    // The instance is created in the background, so a constructor failure is
                    // reported like any other load failure.
                    skyLivenessObject=SkyLivenessConstructor.newInstance();
                    cause = "SKI ID initSkyLivenessMethod Loading failed";
                    initSkyLivenessMethod = SkyLivenessClass.getMethod("initSkyLiveness", Context.class,String.class, Map.class,Map.class);
                    cause = "SKI ID checkLivenessMethod Loading failed";
                    checkLivenessMethod = SkyLivenessClass.getMethod("checkLiveness", byte[].class, int.class,int.class,int.class,boolean.class);
                    cause = "SKI ID onDestroyMethod Loading failed";
                    onDestroyMethod = SkyLivenessClass.getMethod("onDestroy");
                    cause = "SKI ID isFaceDetectorOperationalMethod Loading failed";
                    isFaceDetectorOperationalMethod = SkyLivenessClass.getMethod("isFaceDetectorOperational");
                    cause = "SKI ID cropFacesMethod Loading failed";
                    // Each method name and its parameter types must match the loaded class
                    // exactly, or getMethod throws NoSuchMethodException.
                    cropFacesMethod = SkyLivenessClass.getMethod("crop_faces", Map.class);
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    motherActivity.runOnUiThread(()-> SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("998"), "error", 1, SkyIDSettings.getChannelMessage("998"), 0));
                    Trace.addTrace(Trace.CRITICAL_TRACE,"LoaderOfSkyDACore",cause,sw.toString());
                    // Unlike the user message above, this callback runs directly on the worker
                    // thread.
                    facebasedAuthenticatorManagerUsingMultipleDocs.handleFailedOperations(motherActivity,6563,"998",SkyIDSettings.getChannelMessage("998","eng"));
                    SkyMessenger.isSkyMessengerBlocked=true;
                    e.printStackTrace();
                    ImageJUtils.deleteRecursive(dexInternalStoragePath);
                    // The returned exception makes onPostExecute report false to the manager.
                    return e;
                }

             // On success, the code cache directory used above as the optimized directory is
             // cleared, and the folder holding the plaintext copy is removed.
             ImageJUtils.deleteRecursive(motherActivity.getCodeCacheDir());
             ImageJUtils.deleteRecursive(dexInternalStoragePath);
            } catch (Exception e) {
                e.printStackTrace();
                // Only failures outside the inner block land here, such as building the library
                // path or the deletions, and they get no user message or trace.
                return e;
            }

            return null;
        }

        @Override
        public void onPostExecute(Exception error) {
            // A null result means every stage finished.
            if (error == null) {
                facebasedAuthenticatorManagerUsingMultipleDocs.handleLoadingResult(true, key);
            } else {
                facebasedAuthenticatorManagerUsingMultipleDocs.handleLoadingResult(false, key);
            }
        }
    }

}
