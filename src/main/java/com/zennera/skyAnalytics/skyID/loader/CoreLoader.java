/*
 * Loads an encrypted core module at runtime and exposes its analyzer class through static
 * reflective handles. startLoading runs CoreLoadTask off the UI thread. The task reads the core
 * file, records its hash, decrypts it with a key derived from the given key and writes it under a
 * randomly named folder in the code cache. It then loads the core through DexLoaderFactory with
 * the shared CoreClassLoader, resolves the analyzer's methods and constructor, and deletes the
 * folder. The reporter then receives onLoaded with the outcome and the key. createInstance depends
 * on the constructor resolved during a successful load.
 */
package com.zennera.skyAnalytics.skyID.loader;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.zennera.skyAnalytics.skyID.LoadReporter;
import com.zennera.skyAnalytics.skyID.config.CoreFiles;
import com.zennera.skyAnalytics.skyID.config.SdkConfig;
import com.zennera.skyAnalytics.skyID.log.trace.TraceLogger;
import com.zennera.skyAnalytics.skyID.ui.notification.NotificationHelper;
import com.zennera.skyAnalytics.skyID.util.FaceResultParser;
import com.zennera.skyAnalytics.skyID.util.HashUtil;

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

public class CoreLoader {

    /**
     * Static so that other classes can reach the loaded core without a CoreLoader reference. Each
     * handle stays null until the load task sets it, and analyzeMethod takes a byte array and
     * three ints.
     */
    public static Object analyzerInstance;
    public static Method analyzeMethod, textRecognizerOperationalMethod, faceDetectorOperationalMethod, releaseEnginesMethod;
    private static Constructor analyzerConstructor;
    /**
     * Static because the static createInstance reports through it. Each new CoreLoader replaces
     * it.
     */
    public static LoadReporter reporter;

    private Class analyzerClass;

    private Activity activity;

    private DexLoaderFactory dexLoader;

    public CoreLoader(Activity activity, LoadReporter reporter) {
        this.activity = activity;
        CoreLoader.reporter = reporter;
    }

    public void startLoading(String key) {
        CoreLoadTask loadTask = new CoreLoadTask(key);
        loadTask.execute();
    }

    /**
     * Builds the analyzer from the resolved constructor, the three SdkConfig maps and appID. On
     * failure, including a null constructor, it shows a notification, writes a trace, reports
     * status 5763 with code 998, sets loadFailed and rethrows.
     */
    public static void createInstance(Activity activity, String appID) throws Exception {
        try {
            analyzerInstance = analyzerConstructor.newInstance(activity, SdkConfig.sdkSettings, SdkConfig.uiSettings, SdkConfig.serviceSettings, appID);
        } catch (Exception e) {
            // Notification
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            NotificationHelper.showNotification(activity, SdkConfig.lookupCode("998"), "error", 1, SdkConfig.lookupCode("998"), 0);
            TraceLogger.write("CRITICAL_TRACE", "LoaderOfSkyDACore", "createInstance", sw.toString());
            reporter.reportStatus(activity, 5763, "998", SdkConfig.lookupText("998", "eng"));
            NotificationHelper.loadFailed = true;
            throw e;
        }
    }

    /**
     * Returns an Exception instead of throwing, so onPostExecute can tell the outcome. A null
     * result means success.
     */
    class CoreLoadTask extends AsyncTask<Void, Void, Exception> {

        String key = null;

        public CoreLoadTask(String key) {
            super();
            this.key = key;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            // The folder and the file are each named with a dot followed by a random UUID with its
            // dashes removed, so every load writes to a fresh location.
            String dexPath = activity.getCodeCacheDir() + "/." + UUID.randomUUID().toString().replace("-", "");
            File codeDir = new File(dexPath);
            String dexName = "." + UUID.randomUUID().toString().replace("-", "");
            File dexFile = new File(codeDir, dexName);
            if (!codeDir.exists())
                codeDir.mkdirs();
            String libraryPath;
            String exTitle;
            try {
                // The app's native library directory is added to the colon-separated library path
                // handed to the dex loader.
                libraryPath = System.getProperty("java.library.path", "") + ":" + activity.getApplicationInfo().nativeLibraryDir;
                // exTitle is updated before each later step, so the trace written in the catch
                // names the step that failed.
                exTitle = "SKI ID Reading failed";
            } catch (Exception e) {
                return e;
            }

            // Read, hash and decrypt the core, then load it and resolve its entry points
            try {
                File coreFile = new File(CoreFiles.directory, "SkyIDCore.zennera");
                InputStream coreStream = new FileInputStream(coreFile);
                byte coreContent[] = new byte[coreStream.available()];
                coreStream.read(coreContent);
                coreStream.close();
                // The hash is taken from the encrypted bytes, before decryption, and stored under
                // SkyIDCoreHashValue.
                String mHash = HashUtil.hash(coreContent);
                SdkConfig.hashValues.put("SkyIDCoreHashValue", mHash);
                TraceLogger.write("info", "LoaderOfSkyDACore", "CoreHash", mHash);

                exTitle = "SKI ID Decryption failed";
                // The key passes through BridgeUtil.transform, and its bytes serve as the
                // decryption key. The decrypted bytes replace coreContent.
                coreContent = BridgeUtil.decrypt(BridgeUtil.transform(key).getBytes(), coreContent);

                // The decrypted core is written to a file because the dex loader takes a path. It
                // is deleted again after the load, whether it succeeds or fails.
                FileOutputStream decryptedCoreStream = new FileOutputStream(dexFile);
                BufferedOutputStream buf = new BufferedOutputStream(decryptedCoreStream);
                buf.write(coreContent, 0, coreContent.length);
                buf.flush();
                buf.close();

                exTitle = "SKI ID Loading failed";
                // Receives the decrypted file's path, its folder, the library path and the shared
                // CoreClassLoader.
                dexLoader = DexLoaderFactory.create(
                        dexFile.getAbsolutePath(),
                        codeDir.getAbsolutePath(),
                        libraryPath,
                        CoreClassLoader.getInstance());

                exTitle = "SKI ID SkyDocUnivAnalyzerClass Loading failed";
                analyzerClass = dexLoader.loadClass("com.zennera.skyAnalytics.skyID.skyDACore.SkyDocUnivAnalyzer");

                exTitle = "SKI ID AnalyzeMethod Loading failed";
                // Lookups use exact signatures. A changed signature throws NoSuchMethodException,
                // which lands in the catch under the matching exTitle.
                analyzeMethod = analyzerClass.getMethod("Analyze", byte[].class, int.class, int.class, int.class);

                exTitle = "SKI ID isTextRecognizerOperationalMethod Loading failed";
                textRecognizerOperationalMethod = analyzerClass.getMethod("isTextRecognizerOperational");

                exTitle = "SKI ID isFaceDetectorOperationalMethod Loading failed";
                faceDetectorOperationalMethod = analyzerClass.getMethod("isFaceDetectorOperational");


                exTitle = "SKI ID releaseEnginesMethod Loading failed";
                releaseEnginesMethod = analyzerClass.getMethod("releaseEngines");

                exTitle = "SKI ID skyDocUnivAnalyzerConstructor Loading failed";
                analyzerConstructor = analyzerClass.getConstructor(Context.class, Map.class, Map.class, Map.class, String.class);

            } catch (Exception e) {
                // The inner try ensures that an exception thrown while reporting is also returned
                // rather than escaping the background thread.
                try {
                    // Notification
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    NotificationHelper.showNotification(activity, SdkConfig.lookupCode("998"), "error", 1, SdkConfig.lookupCode("998"), 0);
                    TraceLogger.write("CRITICAL_TRACE", "LoaderOfSkyDACore", exTitle, sw.toString());
                    reporter.reportStatus(activity, 5763, "998", SdkConfig.lookupText("998", "eng"));
                    NotificationHelper.loadFailed = true;
                    // The decrypted core is removed on failure as well.
                    FaceResultParser.deleteRecursively(codeDir);
                    return e;
                } catch (Exception ex) {
                    return ex;
                }
            }
            // Remove the decrypted core from disk; a failure here is reported as the result
            Exception cleanupError;
            // Runs only after every handle resolved. A deletion error is still returned, so the
            // reporter sees a failed load.
            try {
                FaceResultParser.deleteRecursively(codeDir);
                cleanupError = null;
            } catch (Exception e) {
                cleanupError = e;
            }
            return cleanupError;
        }

        @Override
        protected void onPostExecute(Exception ex) {
            // Runs on the UI thread. Success means no exception was returned from either loading
            // or cleanup.
            reporter.onLoaded(ex == null, key);
        }
    }
}
