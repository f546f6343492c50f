/*
 * Checks the camera view inside the document analysis screen: how preview frames are rotated, what
 * the preview callback stores and traces, a settings change, and the overlay's drawing modes.
 * open() registers a back camera at 90 degrees before the screen is built and then sets a 4x2
 * preview, so every test feeds 12-byte frames. The view and its private camera are read once by
 * reflection and shared by all tests.
 */
package com.zennera.skyAnalytics.skyID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.ViewResultsView;
import com.zennera.skyAnalytics.skyID.skyServices.CamBasedDocsAnalyzer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest extends StandIns {
    /**
     * The view found as the first child of the screen's content frame; tests call its methods
     * directly instead of going through the screen.
     */
    CamBasedDocsAnalyzer analyzer;
    /**
     * The view's private camera, read by reflection so the preview size can be set and its preview
     * callback fired through Robolectric's shadow.
     */
    Camera camera;

    /** A document analysis screen (token check to a port where nothing answers) with its back camera mounted at 90 degrees. */
    @Before
    public void open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registered before the screen opens so the view sees camera 0 as a back camera mounted at
        // 90 degrees; the rotation test expects 1 quarter turn from it.
        ShadowCamera.addCameraInfo(0, info);
        DocumentAnalyzer activity = openAnalyzer();
        analyzer = (CamBasedDocsAnalyzer) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
        camera = ReflectionHelpers.getField(analyzer, "camera");
        Camera.Parameters parameters = camera.getParameters();
        // A 4x2 preview makes a frame 8 luma bytes plus 4 chroma bytes, 12 in all, matching the
        // frames the tests pass in.
        parameters.setPreviewSize(4, 2);
        camera.setParameters(parameters);
    }

    @Test
    public void aPortraitFrameIsTurnedAQuarterClockwise() {
        assertEquals(1, analyzer.getRotationCount());
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // Only the 8 luma bytes move. Rows 0 1 2 3 and 4 5 6 7 turned clockwise read each column
        // bottom to top: 4 0, 5 1, 6 2, 7 3; bytes 8 to 11 stay where they were.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 8, 9, 10, 11}, analyzer.getRotatedData(frame, camera));
    }

    @Test
    public void framesReachTheAnalyzerAndWithNoCoreEndInItsFailurePath() {
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        shadowOf(camera).invokePreviewCallback(frame);
        // The callback stores the rotated frame under 01_01_Front and swaps the sizes: 4 wide by 2
        // high becomes 2 wide by 4 high.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 8, 9, 10, 11}, CamBasedDocsAnalyzer.FramesForTraces.get("01_01_Front"));
        assertEquals(2, CamBasedDocsAnalyzer.final_Width);
        assertEquals(4, CamBasedDocsAnalyzer.final_Height);

        // Step 1 with an emptied trace map, so the next frame goes to analysis and the Analyze
        // trace can only come from this frame.
        CamBasedDocsAnalyzer.process_steps = 1;
        Trace.Traces.clear();
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(Trace.Traces.values().stream().anyMatch(t -> t.optString("TraceID").equals("01S-onPreviewFrame-Analyze")));
        // the next frame is asked for again
        shadowOf(camera).invokePreviewCallback(frame);
        // Two Analyze traces after two frames: the failure on the first did not stop the view from
        // taking the next one.
        assertEquals(2, Trace.Traces.values().stream().filter(t -> t.optString("TraceID").equals("01S-onPreviewFrame-Analyze")).count());
    }

    @Test
    public void aLandmarkColourWithoutAnExtractedInfosColourLeavesBothAsTheyAre() {
        SkyIDSettings.ChannelSettings.put("main_colors_face_landmarks", "#00FF00");
        SkyIDSettings.ChannelSettings.remove("main_colors_extracted_infos");
        try {
            // No assertion: the test passes as long as changeSettings throws nothing with only the
            // landmark colour present.
            analyzer.changeSettings();
        } finally {
            // ChannelSettings is static, so the colour is removed even on failure to keep it out
            // of later tests.
            SkyIDSettings.ChannelSettings.remove("main_colors_face_landmarks");
        }
    }

    @Test
    public void drawingCallsLeaveTheOverlayForTheNextFrame() {
        ViewResultsView overlay = ReflectionHelpers.getField(analyzer, "resultsView");
        Map<String, Rect> rects = Collections.singletonMap("name", new Rect(1, 2, 30, 12));
        List<PointF> points = Collections.singletonList(new PointF(5, 6));
        analyzer.drawTrackingRectsANDPoints(rects, points, 2f, 3f);
        // Mode 3 after rects and points; the map is kept by identity, so the 2 and 3 scale factors
        // do not replace it with a copy.
        assertEquals(3, (int) ReflectionHelpers.getField(overlay, "draw"));
        assertSame(rects, ReflectionHelpers.getField(overlay, "mapOfRects"));

        analyzer.deleteDraws();
        // Mode 0 is what deleteDraws leaves, so the overlay draws nothing on the next frame.
        assertEquals(0, (int) ReflectionHelpers.getField(overlay, "draw"));

        // Each inner [x, y] list becomes one PointF; with scale 1 the points stay 10,20 and 30,40,
        // and mode becomes 2.
        analyzer.drawFacePoints(Arrays.asList(Arrays.asList(10, 20), Arrays.asList(30, 40)), 1f, 1f);
        assertEquals(2, (int) ReflectionHelpers.getField(overlay, "draw"));
        assertEquals(Arrays.asList(new PointF(10, 20), new PointF(30, 40)), ReflectionHelpers.getField(overlay, "face_points"));
    }
}
