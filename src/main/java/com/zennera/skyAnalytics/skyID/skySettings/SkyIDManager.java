/*
 * Keeps the SDK's private working directory and the files in it: a per-token settings file and the
 * core files unpacked from a downloaded zip. Init must run first, because every path here is built
 * from mainDirectory. shouldIUpgradeNow uses the stored SkyIDCoreVersion and whether the core file
 * exists to decide if an upgrade is needed, and sets SkyIDCanServe. updateSkyIDCore then unpacks
 * the zip, writes the new versions into SkyIDSettings.GlobalSettings, clears currentlyUpgrading
 * and reports through ResultHandler. synchronizePrefsSettings writes the settings file and
 * loadSkyIDSettings reads it back under the same token-derived name.
 */
package com.zennera.skyAnalytics.skyID.skySettings;

import android.app.Activity;
import android.util.Log;

import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyNet.APICalls;
import com.zennera.skyAnalytics.skyID.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class SkyIDManager {
    /**
     * Null until Init runs; a File built from a null parent resolves relative to the process
     * working directory.
     */
    public static File mainDirectory= null;
    public static String mainDirectoryName= "SkyID@ZenneRa";
    public static String SkyIDCoreName= "SkyIDCore.zennera";
    public static String SkyIDSettingsFileName= "SkyIDSettingsFile";
    /**
     * Cleared by updateSkyIDCore when it finishes, whether or not the zip unpacked.
     */
    public static AtomicBoolean currentlyUpgrading= new AtomicBoolean(false);
    public static AtomicBoolean shouldILoadAfterUpgrade= new AtomicBoolean(true);
    /**
     * Set only by shouldIUpgradeNow, to true when no upgrade is needed.
     */
    public static boolean SkyIDCanServe= false;
    public static String tempKey= null;

    public static void Init(Activity activity) {
        // The directory sits beside the app's files directory, in its parent data directory, not
        // inside it.
        mainDirectory= new File(activity.getFilesDir().getParentFile(),mainDirectoryName);
        if(!mainDirectory.exists()) {
            mainDirectory.mkdirs();
        }
    }

//Synchronize saved settings by preferences to our system
    public static void synchronizePrefsSettings(byte[] synchronizeSets) {
        try {
            // The name embeds the MD5 of the current Token, as SkyIDSettingsFile.<hex>.zennera, so
            // each token has its own file, and loadSkyIDSettings must build the identical name.
            // Failures are traced and not rethrown.
            FileOutputStream fos= new FileOutputStream(new File(mainDirectory,SkyIDSettingsFileName +"."+Utils.md5(SkyIDSettings.UserPrams.get("Token"))+".zennera"));
            fos.write(synchronizeSets);
            fos.close();
        } catch (Exception e) {
            Trace.addExceptionTrace("Exception","manager-synchronizePrefsSettings",e);
            e.printStackTrace();
        }
    }
//Load main setting to our system
    public static String loadSkyIDSettings() {
        try {
            File source= new File(mainDirectory, SkyIDSettingsFileName +"."+Utils.md5(SkyIDSettings.UserPrams.get("Token"))+".zennera");
            // The buffer is sized from the file length. A missing file gives length 0 and the open
            // below then throws, which ends in the empty-string return.
            byte[] data= new byte[(int) source.length()];
            DataInputStream dis= new DataInputStream(new FileInputStream(source));
            dis.readFully(data);
            dis.close();
            // Decoded with the platform default charset.
            return new String(data);
        } catch (Exception e) {
        }
        // Any failure, including a missing Token or file, yields an empty string rather than an
        // exception.
        return "";
    }

    public static boolean shouldIUpgradeNow() {
        boolean needToUpgrade=true;
        // GlobalSettings must already hold SkyIDCoreVersion, since a missing key throws on equals.
        // "0000" marks no installed core and is written back when the core file is missing.
        // Example: version 1203 with SkyIDCore.zennera absent gives version 0000, SkyIDCanServe
        // false and a return of true.
        if(SkyIDSettings.GlobalSettings.get("SkyIDCoreVersion").equals("0000")||!new File(mainDirectory,SkyIDCoreName).exists()) {
            needToUpgrade=true;
            SkyIDSettings.GlobalSettings.put("SkyIDCoreVersion","0000");
        }else{
            needToUpgrade=false;
        }
        SkyIDCanServe=!needToUpgrade;
        // Returns the same value as needToUpgrade.
        return !SkyIDCanServe;
    }

    /**
     * Reports true only when the whole zip unpacked without an exception and checkUpgrading was
     * true; a false checkUpgrading makes even a complete upgrade report false.
     */
    public static void updateSkyIDCore(Activity activity, APICalls.APIResultHandler apiHandler,final ResultHandler resultHandler,
                                       final boolean checkUpgrading,byte[] zipFile,Map<String,String> UpdatingConfigs) {
        Map<String,String> UpdatedVersions= new HashMap<>();
        Exception exception= null;
        int buffer = 4096;
        File partialFile = null;
        try {
            byte[] data = new byte[buffer];
            // The zip is read from memory, and each entry overwrites any file of the same name in
            // mainDirectory.
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipFile));
            ZipEntry ze;
            int size;
            while ((ze = zis.getNextEntry()) != null) {

                // Entry names are expected as "name@version". For example, "SkyIDCore@1203" writes
                // SkyIDCore.zennera and records SkyIDCoreVersion=1203. A name without "@"
                // throws at the next split and stops the loop.
                String entryName = ze.getName().split("@")[0] + ".zennera";
                // Resolved before the version is read, so a name pointing outside mainDirectory
                // fails with no file written.
                File entryFile = resolveInsideMainDirectory(entryName);
                String version = ze.getName().split("@")[1];
                partialFile = entryFile;
                FileOutputStream fout = new FileOutputStream(entryFile);

                // Copies only this entry's bytes; read returns -1 at the end of the entry, not of
                // the zip.
                while ((size = zis.read(data)) != -1)
                    fout.write(data, 0, size);

                zis.closeEntry();
                fout.close();
                // The version is recorded only once the entry's bytes are all written.
                UpdatedVersions.put(ze.getName().split("@")[0] + "Version", version);
                partialFile = null;
            }
            zis.close();
        } catch (Exception e) {
            exception=e;
            // A file left half written is removed, so the next run upgrades again.
            if (partialFile != null) partialFile.delete();
        }

        // Versions of the entries written before any failure are still applied.
        for (Map.Entry<String, String> entry : UpdatedVersions.entrySet()) {
            SkyIDSettings.GlobalSettings.put(entry.getKey(),entry.getValue());
        }
        // Cleared before the callback, so the handler already sees the upgrade as finished.
        currentlyUpgrading.set(false);

        if(exception!=null) {
            exception.printStackTrace();
            Trace.addExceptionTrace(Trace.WARNING_TRACE, "manager-updateSkyIDCore", exception);
        }
        Log.d("skyID.skyNet","SkyIDManager - Update :: "+(exception==null&&checkUpgrading));
        resultHandler.handleUpgradeResult((exception==null&&checkUpgrading));
    }

    private static File resolveInsideMainDirectory(String name) throws IOException {
        File target = new File(mainDirectory, name);
        // Canonical paths resolve "..", so a name like ../x is rejected. Appending the separator
        // stops a sibling such as SkyID@ZenneRaX from passing the prefix test. Without Init the
        // base falls back to the working directory.
        String basePath = (mainDirectory != null ? mainDirectory : new File("")).getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + name);
        }
        return target;
    }

    /**
     * Receives updateSkyIDCore's outcome once per call.
     */
    public interface ResultHandler {
        void handleUpgradeResult(boolean result);
    }
}
