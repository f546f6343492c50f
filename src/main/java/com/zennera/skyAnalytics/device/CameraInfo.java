/*
 * Pairs a Camera with its id as two public final fields; create is the only way to build one and
 * returns null instead of an object when no camera is given.
 */
package com.zennera.skyAnalytics.device;

import android.hardware.Camera;

public class CameraInfo {

    private CameraInfo(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    public final Camera camera;
    public final int cameraId;

    public static CameraInfo create(Camera camera, int cameraId) {
        if(camera == null)
            return null;
        return new CameraInfo(camera,cameraId);
    }
}
