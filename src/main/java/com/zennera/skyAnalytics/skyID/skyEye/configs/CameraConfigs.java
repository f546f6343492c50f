/*
 * Reports preview sizes and autofocus support for the device cameras in a shared static string
 * map. requestCAMERAConfigs replaces the map and probes a back-facing and then the first
 * front-facing camera through the legacy android.hardware.Camera API, releasing each after reading
 * its parameters. CAMERAConfigs returns the same map, adding entries from PARAMS only while the
 * map is still empty.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs;

import android.hardware.Camera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CameraConfigs {

    /**
     * Nothing in this class assigns it; entries are read from it only when it is non-null.
     */
    public static Camera.Parameters PARAMS = null;

    private static Map<String, String> WifiConfigs = new HashMap<>();

    public static Map<String, String> CAMERAConfigs() {

        // While the map is empty, each call retries PARAMS; once it holds entries, whether from
        // PARAMS or from requestCAMERAConfigs, they are returned unchanged.
        if (WifiConfigs.isEmpty()) {
            CAMERA_Configs();
        }

        return WifiConfigs;
    }

    public static void requestCAMERAConfigs() {

        WifiConfigs = new HashMap<>();

        InstantCAMERA_BACKConfigs();

        InstantCAMERA_FRONTConfigs();
    }

    private static void CAMERA_Configs() {

        if (PARAMS != null) {
            WifiConfigs.put("CAMERA_PreviewSizes", previewSizes(PARAMS.getSupportedPreviewSizes()));
            WifiConfigs.put("CAMERA_AutoFocusSupport", isAutoFocusSupported(PARAMS.getSupportedFocusModes()) + "");
        }
    }

    private static void InstantCAMERA_BACKConfigs() {

        Camera.CameraInfo info = new Camera.CameraInfo();

        // Open the first back-facing camera and read its parameters
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {

            Camera.getCameraInfo(cameraId, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Camera CAMERA = Camera.open();

                WifiConfigs.put("CAMERA_BACK_PreviewSizes", previewSizes(CAMERA.getParameters().getSupportedPreviewSizes()));
                WifiConfigs.put("CAMERA_BACK_AutoFocusSupport", isAutoFocusSupported(CAMERA.getParameters().getSupportedFocusModes()) + "");
                // Released before leaving the loop so the camera is free for the next open and for
                // other users.
                CAMERA.release();
                break;
            }
        }
    }

    private static void InstantCAMERA_FRONTConfigs() {

        Camera.CameraInfo info = new Camera.CameraInfo();

        // Open the first front-facing camera and read its parameters
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {

            Camera.getCameraInfo(cameraId, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Camera CAMERA = Camera.open(cameraId);

                WifiConfigs.put("CAMERA_FRONT_PreviewSizes", previewSizes(CAMERA.getParameters().getSupportedPreviewSizes()));
                WifiConfigs.put("CAMERA_FRONT_AutoFocusSupport", isAutoFocusSupported(CAMERA.getParameters().getSupportedFocusModes()) + "");
                CAMERA.release();
                break;
            }
        }
    }

    private static String previewSizes(List<Camera.Size> SizesList) {
        String data = "";
        for (Camera.Size size : SizesList) {
            data += " (" + size.width + "," + size.height + ") ;";
        }
        // Drops the trailing semicolon: sizes 640x480 and 320x240 build " (640,480) ; (320,240)
        // ;", which becomes " (640,480) ; (320,240) ".
        return data.substring(0, data.length() - 1);
    }

    private static boolean isAutoFocusSupported(List<String> modes) {
        // A null list, like one without FOCUS_MODE_AUTO, gives false.
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

}
