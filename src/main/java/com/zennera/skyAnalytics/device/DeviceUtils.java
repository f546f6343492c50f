/*
 * Static helpers for device-side work: starting, stopping and polling groups of Runner objects,
 * posting a JSON event about the device and app through ApiClient, building 30-character numeric
 * ids from the clock, reading screen orientation and camera flash support, and hex-encoding bytes.
 * The methods share no state and can be called in any order.
 */
package com.zennera.skyAnalytics.device;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.zennera.gson.Gson;
import com.zennera.gson.JsonObject;
import com.zennera.skyAnalytics.skyID.api.client.ApiClient;
import com.zennera.skyAnalytics.skyID.progress.bounder.Runner;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public class DeviceUtils {

    public static void startAll(Runner... runners) {
        for (Runner runner : runners)
            runner.start();
    }

    public static void stopAll(Runner... runners) {
        for (Runner runner : runners)
            runner.stop();
    }

    /**
     * Returns the raw response body from the post; any exception, including one thrown while
     * building the body, yields an empty string, so an empty result cannot tell a failure from an
     * empty reply.
     */
    public static String sendEvent(Context activity, String api_name) {
        try {
            Gson gson = new Gson();
            JsonObject body_params = new JsonObject();
            long timestamp= System.currentTimeMillis();
            String android_id = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            body_params.addProperty("device_id",android_id);
            body_params.addProperty("application_id",activity.getPackageName());
            body_params.addProperty("channel_id","02");
            body_params.addProperty("sub_channel_id","01");
            body_params.addProperty("timestamp",timestamp);
            body_params.addProperty("api_name",api_name);

            ApiClient client = new ApiClient(activity);
            String response = client.post(gson.toJson(body_params));
            return response;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Produces 30 characters: the millisecond clock in a 13-wide field, then the 8- and 9-digit
     * zero-padded fields, here all zeros; the explicit locale keeps the output independent of the
     * device's default locale.
     */
    public static String createTimestampId() {
        return String.format(new Locale("fr", "MA") , "%13d%08d%09d", System.currentTimeMillis(), 0, 0);
    }

    public static int getScreenOrientation(Context context) {
        int result = 0;
        WindowManager windowManager =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Equal sides count as square; otherwise the longer side decides between portrait and
        // landscape.
        if(display.getWidth() == display.getHeight()) {
            result = Configuration.ORIENTATION_SQUARE;
        } else {
            if(display.getWidth() < display.getHeight()) {
                result = Configuration.ORIENTATION_PORTRAIT;
            } else {
                result =  Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return result;
    }

    /**
     * Same 30-character layout as createTimestampId with a random tail: nextInt(99999999) yields 0
     * to 99999998, padded to 8 digits so 42 becomes 00000042, and the second value fills 9 digits
     * the same way.
     */
    public static String createRandomId() {
        return String.format(new Locale("fr", "MA") , "%13d%08d%09d", System.currentTimeMillis(),
                new Random().nextInt(99999999), new Random().nextInt(999999999));
    }

    /**
     * Stops at the first running runner; with no arguments the result is false.
     */
    public static boolean isAnyRunning(Runner... runners) {
        for (Runner runner : runners) {
            if(runner.isRunning())
                return true;
        }
        return false;
    }

    public static boolean hasFlash(Camera camera) {
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();

        if (parameters.getFlashMode() == null) {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // Any other supported list counts as a flash, so a list holding only the off mode, or
        // nothing at all, means no flash.
        return !(supportedFlashModes == null || supportedFlashModes.isEmpty() ||
                (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)));

    }

    public static String toHex(byte[] raw) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[raw.length * 2];
        for ( int j = 0; j < raw.length; j++ ) {
            // Masking with 0xFF drops sign extension, so byte -1 becomes 255 and encodes as FF,
            // high nibble first; an empty array gives an empty string.
            int v = raw[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new StringBuilder(raw.length * 2).append(hexChars).toString();
    }

}
