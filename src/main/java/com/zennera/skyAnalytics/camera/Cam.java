/*
 * Shows a camera preview under drawn overlays using Android's older android.hardware.Camera API.
 * The view stacks a SurfaceView, an optional framing overlay and an optional results overlay.
 * startCamera and the surface callbacks together decide when the preview display is bound, so
 * either may happen first. Preview frames reach the subclass one at a time, and it can turn them
 * upright with getRotatedData, which uses getRotationCount and rotateNV21. The framing-rectangle
 * sizes and border colour are shared by getFramingRect and the overlay's drawing, and both of
 * their setters redraw the overlay.
 */
package com.zennera.skyAnalytics.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.IGabaritView;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.ViewResultsView;
import com.zennera.skyAnalytics.skyID.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Cam {

    /**
     * Camera preview with the SDK's overlays: an optional view finder (the framing rectangle the
     * document must fit) and an optional ViewResultsView for tracked texts and face points. Each
     * preview frame goes to the subclass's onPreviewFrame, which asks for the next one with
     * setOneShotPreviewCallback.
     */
    public static abstract class CameraView extends FrameLayout implements Camera.PreviewCallback, IGabaritView, SurfaceHolder.Callback {
        /**
         * Added first, so the FrameLayout draws the overlays added after it above the preview.
         */
        private final SurfaceView preview;
        private final ViewFinder viewFinder;
        private final ViewResultsView resultsView;
        private final boolean autoFocus;
        private Camera camera;
        /**
         * Kept after startCamera so getRotationCount can look up this camera's mounting; it keeps
         * its last value after stopCamera.
         */
        private int cameraId;
        /**
         * True between surfaceCreated and surfaceDestroyed; startCamera binds the preview display
         * only while it holds, and otherwise surfaceCreated binds it later.
         */
        private boolean surfaceReady;
        /**
         * Framing sizes read by getFramingRect: the portrait fraction of view width, the portrait
         * height-to-width ratio, the landscape fraction of view height and the landscape
         * width-to-height ratio.
         */
        private float widthPers = 0.9f, heightRatio = 1.55f, landscapeHeightPers = 0.8f, landscapeWidthRatio = 1.65f;
        private int borderColor;

        public CameraView(Context context, boolean withViewFinder, boolean withResultsView, boolean autoFocus) {
            super(context);
            this.autoFocus = autoFocus;
            borderColor = getResources().getColor(R.color.bounder_corners);
            preview = new SurfaceView(context);
            // Registering this view lets the surface lifecycle drive surfaceReady and the late
            // binding in surfaceCreated.
            preview.getHolder().addCallback(this);
            addView(preview);
            viewFinder = withViewFinder ? new ViewFinder(context) : null;
            if (viewFinder != null) addView(viewFinder);
            resultsView = withResultsView ? new ViewResultsView(context) : null;
            if (resultsView != null) addView(resultsView);
        }

        /** Opens the camera (0 back, 1 front) and starts its preview; a running camera is kept. */
        public void startCamera(int cameraId) {
            // A second call does nothing while a camera is open, even with another id; call
            // stopCamera first to switch cameras.
            if (camera != null) return;
            try {
                this.cameraId = cameraId;
                camera = Camera.open(cameraId);
                if (autoFocus) {
                    Camera.Parameters parameters = camera.getParameters();
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    // Continuous-picture focus is set only when the device lists it; otherwise the
                    // camera keeps its default focus mode and no error is raised.
                    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        camera.setParameters(parameters);
                    }
                }
                // If the surface does not exist yet, the preview starts without a display, and
                // surfaceCreated later attaches the holder and starts it again.
                if (surfaceReady) camera.setPreviewDisplay(preview.getHolder());
                // A one-shot callback delivers a single frame to onPreviewFrame; more frames
                // arrive only after it is registered again.
                camera.setOneShotPreviewCallback(this);
                camera.startPreview();
            } catch (Exception e) {
                Trace.addExceptionTrace("Exception", "CameraView-startCamera", e);
                // Any failure, such as the camera being in use, is traced and leaves camera null,
                // so a later startCamera can try again.
                camera = null;
            }
        }

        public void stopCamera() {
            if (camera == null) return;
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                Trace.addExceptionTrace("Exception", "CameraView-stopCamera", e);
            }
            // Cleared even when stopping failed, so the next startCamera opens the camera afresh.
            camera = null;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            try {
                if (camera != null) {
                    // Binds the display for a camera that was started before its surface existed.
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                }
            } catch (Exception e) {
                Trace.addExceptionTrace("Exception", "CameraView-surfaceCreated", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag changes here; a running camera is not stopped.
            surfaceReady = false;
        }

        /**
         * How many quarter turns clockwise make a frame upright on the screen, from the camera's
         * mounting and the display rotation; e.g. a back camera mounted at 90 degrees on a
         * portrait screen gives 1.
         */
        public int getRotationCount() {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(cameraId, info);
            } catch (Exception e) {
                // If the lookup fails, a 90-degree mounting is assumed; facing keeps its default
                // 0, which is CAMERA_FACING_BACK, so the back-camera formula applies.
                info.orientation = 90;
            }
            // Display rotation is a Surface.ROTATION_* value from 0 to 3, so this gives 0, 90, 180
            // or 270 degrees.
            int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // Front cameras add the display rotation and back cameras subtract it. For example, a
            // back camera at 90 with the display at 90 gives 0, and a front camera at 270 on an
            // unrotated display gives 270.
            int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (info.orientation + degrees) % 360
                    : (info.orientation - degrees + 360) % 360;
            // The angle is below 360, so the count is 0 to 3.
            return rotation / 90;
        }

        /** The NV21 frame turned by getRotationCount() quarter turns clockwise. */
        public byte[] getRotatedData(byte[] data, Camera camera) {
            // The size is read from the camera's preview settings, so data must be a frame of that
            // size.
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width, height = size.height;
            // Each turn swaps width and height; for example, a 640 x 480 frame turned once goes to
            // the next turn as 480 x 640.
            for (int i = 0; i < getRotationCount(); i++) {
                data = rotateNV21(data, width, height);
                int swap = width; width = height; height = swap;
            }
            return data;
        }

        /** Turns an NV21 frame of width x height a quarter turn clockwise; it becomes height x width. */
        static byte[] rotateNV21(byte[] data, int width, int height) {
            // The output has the same length as the input. NV21 is width * height luma bytes
            // followed by width * height / 2 interleaved chroma bytes, so both dimensions need to
            // be even.
            byte[] rotated = new byte[data.length];
            int i = 0;
            // Luma: each source column, read bottom to top, becomes one output row. For example, 2
            // x 2 rows [a b] [c d] give [c a] [d b].
            for (int x = 0; x < width; x++)
                for (int y = height - 1; y >= 0; y--)
                    rotated[i++] = data[y * width + x];
            // Chroma starts right after the luma plane; it has height / 2 rows, each holding width
            // bytes of V,U pairs.
            int chroma = width * height;
            // x steps by 2 so each V,U pair stays together and in order while the half-size chroma
            // plane turns the same way as the luma.
            for (int x = 0; x < width; x += 2)
                for (int y = height / 2 - 1; y >= 0; y--) {
                    rotated[i++] = data[chroma + y * width + x];
                    rotated[i++] = data[chroma + y * width + x + 1];
                }
            return rotated;
        }

        @Override
        public void setupViewFinder() {
            // Invalidating makes the overlay's onDraw call getFramingRect again, so new sizes or a
            // new colour show on the next draw; without an overlay nothing happens.
            if (viewFinder != null) viewFinder.invalidate();
        }

        /**
         * The framing rectangle, centred in the view. In portrait its width is widthPers of the
         * view's and its height heightRatio times that; in landscape its height is
         * landscapeHeightPers of the view's and its width landscapeWidthRatio times that.
         */
        @Override
        public Rect getFramingRect() {
            int width, height;
            // Orientation comes from the screen configuration, not from the view's own shape.
            if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait example: a 1080 x 1920 view gives width 972 and height 1506 (truncated
                // from 1506.6), placed at left 54, top 207.
                width = (int) (getWidth() * widthPers);
                height = (int) (width * heightRatio);
            } else {
                // Landscape example: a 1920 x 1080 view gives height 864 and width 1425, placed at
                // left 247, top 108.
                height = (int) (getHeight() * landscapeHeightPers);
                width = (int) (height * landscapeWidthRatio);
            }
            // Nothing clamps the rectangle, so in a view too small for the ratio left or top turn
            // negative and the edges fall outside the view.
            int left = (getWidth() - width) / 2, top = (getHeight() - height) / 2;
            return new Rect(left, top, left + width, top + height);
        }

        /** Sizes the framing rectangle as getFramingRect describes, e.g. (0.9, 1.55, 0.8, 1.65). */
        @Override
        public void setFramingRectDims(float widthPers, float heightRatio, float landscapeHeightPers, float landscapeWidthRatio) {
            this.widthPers = widthPers; this.heightRatio = heightRatio; this.landscapeHeightPers = landscapeHeightPers; this.landscapeWidthRatio = landscapeWidthRatio;
            setupViewFinder();
        }

        @Override
        public void setBorderColor(int color) {
            borderColor = color;
            setupViewFinder();
        }

        /**
         * This and the drawing calls below do nothing when the view was built without a results
         * overlay.
         */
        public void setColorsOfExtractedInfosandFace(int colorExtractedInfos, int colorFace) {
            if (resultsView != null) resultsView.setColorsOfExtractedInfosandFace(colorExtractedInfos, colorFace);
        }

        public void deleteDraws() {
            if (resultsView != null) resultsView.deleteDraws();
        }

        public void drawTrackingRectsANDPoints(Map<String, Rect> rects, List<PointF> points, float scaleWidth, float scaleHeight) {
            if (resultsView != null) resultsView.drawTrackingRectsANDPoints(rects, points, scaleWidth, scaleHeight);
        }

        /** Face landmarks arrive as [x, y] pairs; e.g. [[10, 20]] draws one point at (10, 20). */
        public void drawFacePoints(List<List<Integer>> landmarks, float scaleWidth, float scaleHeight) {
            List<PointF> points = new ArrayList<>();
            // Each landmark needs at least two entries: the first is x, the second is y, and any
            // extra entries are ignored.
            for (List<Integer> landmark : landmarks) points.add(new PointF(landmark.get(0), landmark.get(1)));
            if (resultsView != null) resultsView.drawFacePoints(points, scaleWidth, scaleHeight);
        }

        /** Shades the preview outside the framing rectangle and outlines it in the border colour. */
        private class ViewFinder extends View {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            ViewFinder(Context context) {
                super(context);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // Recomputed on every draw so the overlay follows the current view size,
                // orientation and framing sizes.
                Rect frame = getFramingRect();
                paint.setStyle(Paint.Style.FILL);
                // Black at alpha 96 of 255 darkens the area outside the frame by about 38 percent.
                paint.setColor(Color.argb(96, 0, 0, 0));
                // Four bands shade around the rectangle without overlapping: full-width strips
                // above and below it, then left and right strips only between its top and bottom,
                // so no area is darkened twice.
                canvas.drawRect(0, 0, getWidth(), frame.top, paint);
                canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
                canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
                canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
                paint.setStyle(Paint.Style.STROKE);
                // The 6 px stroke is centred on the rectangle's edge, so half of it lies inside
                // the framing area.
                paint.setStrokeWidth(6f);
                paint.setColor(borderColor);
                canvas.drawRect(frame, paint);
            }
        }
    }
}
