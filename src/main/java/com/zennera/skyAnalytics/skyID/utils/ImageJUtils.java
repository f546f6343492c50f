/*
 * Turns bitmaps and NV21 camera frames into JPEG files under mainDirectory/tempFiles and returns
 * their absolute paths, keyed by name in the map versions. Bitmap2Files reads quality and maximum
 * size from the service configs. It shrinks non-face images with scaleDown and saves face images
 * unscaled at full quality, while BitmapSelfies2Files saves a list at a fixed quality of 80.
 * SkyIDManager.Init must have run so the folder lands in the SDK directory, and deleteRecursive
 * can clear it afterwards.
 */
package com.zennera.skyAnalytics.skyID.utils;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDManager;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ImageJUtils {
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        Bitmap newBitmap=null;
        try {
            // The smaller ratio keeps the aspect ratio and fits the longer side: 2800x2100 with
            // limit 1400 gives min(0.5, 0.667)=0.5, so 1400x1050. Images smaller than the limit
            // get a ratio above 1 and are enlarged.
            float ratio = Math.min(
                    maxImageSize / realImage.getWidth(),
                    maxImageSize / realImage.getHeight());
            int width = Math.round(ratio * realImage.getWidth());
            int height = Math.round(ratio * realImage.getHeight());

            newBitmap = Bitmap.createScaledBitmap(realImage, width,
                    height, filter);
        }catch (Exception e){
            e.printStackTrace();
            // On failure the original bitmap is returned unchanged.
            return realImage;
        }
        return newBitmap;
    }
    public static Map<String, String> BitmapSelfies2Files(List<Bitmap> bitmaps, String MESSAGE_ID, String keyPrefixName) {
        Map<String, String> result = new HashMap<>();
        // Keys are numbered from 1, so prefix "Selfie" gives Selfie1, Selfie2. A failed save
        // stores an empty path.
        for(int i=0;i<bitmaps.size();i++)
            result.put(keyPrefixName + (i+1), SaveBitmapInAppDirectory(bitmaps.get(i), MESSAGE_ID + "_" + System.currentTimeMillis()+"_Selfie" + (i+1), 80));

        return result;
    }
    public static Map<String, String> Bitmap2Files(Map<String, Bitmap> BitmapsFiles) {
        Map<String, String> result = new HashMap<>();
        int compressionQuality=70;
        int maxImageSize=1400;
        try{
            // Both values come from saveData. Size has the form W*H and only the part before * is
            // used, so "1600*1200" gives 1600. If parsing fails partway, values already parsed
            // stay and the rest keep their defaults.
            compressionQuality=Integer.parseInt(SkyIDSettings.getServiceConfigs().getJSONObject("saveData").getString("CompressionQuality"));
            maxImageSize=Integer.parseInt(SkyIDSettings.getServiceConfigs().getJSONObject("saveData").getString("Size").split("[*]")[0]);
        }catch (Exception e){
            Trace.addExceptionTrace("Exception","settings-canISaveData",e);
            e.printStackTrace();
        }

        for (Map.Entry<String, Bitmap> entry : BitmapsFiles.entrySet()) {
            // FaceFile entries skip scaling and use quality 100; all others are scaled and use the
            // configured quality.
            if(entry.getKey().startsWith("FaceFile"))
                result.put(entry.getKey(), SaveBitmapInAppDirectory(entry.getValue(), SkyIDSettings.UserPrams.get("GUID")+"__"+System.currentTimeMillis()+"__"+entry.getKey(), 100));
            else
                result.put(entry.getKey(), SaveBitmapInAppDirectory(scaleDown(entry.getValue(),maxImageSize,true), SkyIDSettings.UserPrams.get("GUID")+"__"+System.currentTimeMillis()+"__"+entry.getKey(), compressionQuality));
        }

        return result;
    }
    public static String SaveBitmapInAppDirectory(Bitmap bitmap, String filename, int compression) {
        OutputStream fOut = null;
        File file = null;
        try {
            // Returns the absolute path of the JPEG, or an empty string if any step fails.
            filename = filename + ".jpg";
//Save file
            File folder = new File(SkyIDManager.mainDirectory,"/tempFiles");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            file = new File(folder,filename);
            fOut = new FileOutputStream(file);
//Save compressed
            bitmap.compress(Bitmap.CompressFormat.JPEG, compression, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        return  file.getAbsolutePath();
    }
    public static String SaveYUVInAppDirectory(byte[] bitmap, int sizeX, int sizeY, String filename, int compression) {
        OutputStream fOut = null;
        File file = null;
        // Expects NV21 data of sizeX by sizeY, and the whole frame is compressed.
        YuvImage yuvImage = new YuvImage(bitmap,ImageFormat.NV21, sizeX, sizeY, null);
        try {
            filename = filename + ".jpg";
//Save file
            File folder = new File(SkyIDManager.mainDirectory,"/tempFiles");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            file = new File(folder,filename);
            fOut = new FileOutputStream(file);
//Save compressed
            yuvImage.compressToJpeg(new Rect(0, 0, sizeX, sizeY), compression, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception ex) {
            // Unlike SaveBitmapInAppDirectory, a failure here is rethrown rather than turned into
            // an empty path.
            throw new RuntimeException(ex);
        }
        return  file.getAbsolutePath();
    }
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
