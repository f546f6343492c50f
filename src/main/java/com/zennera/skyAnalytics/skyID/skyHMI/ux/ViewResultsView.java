/*
 * Overlay that draws tracking results: rounded rectangles around recognized text, dots at face
 * landmarks, or both. Callers choose the mode through drawFacePoints, drawTrackingRectsANDPoints
 * or deleteDraws, each of which stamps lastRequest and invalidates. Every onDraw schedules a
 * delayed redraw that flips can_i_draw_now. As a result the shapes blink, shown about 1000 ms and
 * hidden about 500 ms, until a newer request changes lastRequest and the older scheduled redraws
 * do nothing.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import com.zennera.skyAnalytics.R;

import java.util.List;
import java.util.Map;

public final class ViewResultsView extends View {

    /**
     * Blink phase: true draws the shapes and false draws nothing; each delayed redraw flips it,
     * and every request sets it back to true.
     */
    boolean can_i_draw_now = true;
    /**
     * Time of the latest request; a scheduled redraw acts only if it still matches, and -1 means
     * no request yet.
     */
    long lastRequest = -1;

    /**
     * Face draw color
     */
    int color_face_landmarks;
    /**
     * Texts draw color
     */
    int color_extracted_infos_tracking;
    /**
     * draw paints for texts and face
     */
    private Paint paint_text, paint_face;
    View mainView = this;

    // for first graphical : faces
    List<PointF> face_points;

    // For first graphical  : texts
    Map<String, Rect> mapOfRects;
    List<RectF> rects;
    float scaleHeight;
    float scaleWidth;
    /**
     * Drawing mode: 1 text rects, 2 face points, 3 both; 0 or any other value draws nothing.
     */
    int draw;

    public ViewResultsView(Context context, int color_extracted_infos_tracking, int color_face_landmarks) {
        super(context);
        this.color_face_landmarks = color_face_landmarks;
        this.color_extracted_infos_tracking = color_extracted_infos_tracking;
        init_paint_text();
        init_paint_face();
    }

    public ViewResultsView(Context context) {
        super(context);
        color_face_landmarks = getResources().getColor(R.color.face_landmarks);
        color_extracted_infos_tracking = getResources().getColor(R.color.extracted_infos_tracking);

        paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_text.setColor(color_extracted_infos_tracking);
        paint_text.setStrokeWidth(1.0f);
        paint_text.setAntiAlias(true);
        // Alpha 80 of 255 makes the text rectangles translucent.
        paint_text.setAlpha(80);


        paint_face = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_face.setColor(getResources().getColor(R.color.face_landmarks));
        paint_face.setStrokeWidth(10.0f);
        paint_face.setAntiAlias(true);
    }

    public void init_paint_face() {
        paint_face = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_face.setColor(color_face_landmarks);
        paint_face.setStrokeWidth(10.0f);
        paint_face.setAntiAlias(true);
        can_i_draw_now = true;
    }

    public void init_paint_text() {
        paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_text.setColor(color_extracted_infos_tracking);
        paint_text.setStrokeWidth(1.0f);
        paint_text.setAntiAlias(true);
        paint_text.setAlpha(80);
        can_i_draw_now = true;
    }

    /**
     * Passing -1 for either color keeps its current value.
     */
    public void setColorsOfExtractedInfosandFace(int color_extracted_infos_tracking, int color_face_landmarks) {
        if (color_face_landmarks != -1)
            this.color_face_landmarks = color_face_landmarks;
        if (color_extracted_infos_tracking != -1)
            this.color_extracted_infos_tracking = color_extracted_infos_tracking;

        paint_text.setColor(this.color_extracted_infos_tracking);
        paint_face.setColor(this.color_face_landmarks);
        // Paint.setColor also replaces the alpha, so the translucency is set again.
        paint_text.setAlpha(80);
        can_i_draw_now = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // One uniform scale, the larger factor: scale_w 1.5 and scale_h 2 multiply all coordinates
        // by 2.
        final float scale = Math.max(scaleWidth, scaleHeight);
        canvas.scale(scale, scale);

        /**
         * Rects for text
         */
        if (draw == 1 && can_i_draw_now) {
            // Mode 1 needs rects to be set and mode 2 needs face_points, as neither list is
            // null-checked here.
            for (int i = 0; i < rects.size(); i++)
                if (rects.get(i) != null) {
                    // A corner radius of half the height gives pill-shaped ends.
                    canvas.drawRoundRect(rects.get(i), rects.get(i).height() / 2, rects.get(i).height() / 2, paint_text);
                }
        }
        /**
         * Points for face
         **/
        if (draw == 2 && can_i_draw_now) {
            for (int i = 0; i < face_points.size(); i++) {
                if (face_points.get(i) != null) {
                    // Radius 4 here and 8 in mode 3 are in unscaled units, so they grow with the
                    // canvas scale.
                    canvas.drawCircle(face_points.get(i).x, face_points.get(i).y, 4, paint_face);
                }
            }
        }

        if (draw == 3 && can_i_draw_now) {
            if (mapOfRects != null) {
                for (Map.Entry<String, Rect> entryrect : mapOfRects.entrySet()) {
                    if (entryrect.getValue() != null) {
                        canvas.drawRoundRect(new RectF(entryrect.getValue()), entryrect.getValue().height() / 2, entryrect.getValue().height() / 2, paint_text);
                    }
                }
            }
            if (face_points != null) {
                for (int i = 0; i < face_points.size(); i++) {
                    if (face_points.get(i) != null) {
                        canvas.drawCircle(face_points.get(i).x, face_points.get(i).y, 8, paint_face);
                    }
                }
            }
        }

        drawAgainPlease(lastRequest);
    }


    public void drawAgainPlease(long request_start) {
        // Shown phases wait 1000 ms before hiding; hidden phases wait 500 ms before showing.
        long delai = (can_i_draw_now) ? (long) 1000 : (long) 500;
        new Handler().postDelayed(() -> {
            if (mainView != null) {
                // A request made since this was scheduled changes lastRequest, so the stale redraw
                // neither invalidates nor toggles.
                if (request_start == lastRequest) {
                    mainView.invalidate();
                    can_i_draw_now = !can_i_draw_now;
                }
            }
        }, delai);
    }

    // draw face Kps  and Rects of recognised texts together
    public void drawTrackingRectsANDPoints(Map<String, Rect> mapOfRects, List<PointF> face_points, float scale_w, float scale_h) {
        // Resets to the shown phase so the new data appears at once; the list and map are kept by
        // reference.
        can_i_draw_now = true;
        lastRequest = System.currentTimeMillis();
        this.draw = 3;
        this.mapOfRects = mapOfRects;
        this.face_points = face_points;
        this.scaleWidth = scale_w;
        this.scaleHeight = scale_h;
        invalidate();
    }

    public void drawFacePoints(List<PointF> face_points, float scale_w, float scale_h) {
        can_i_draw_now = true;
        lastRequest = System.currentTimeMillis();
        this.draw = 2;
        can_i_draw_now = true;
        this.face_points = face_points;
        this.scaleWidth = scale_w;
        this.scaleHeight = scale_h;
        invalidate();
    }

    /**
     * delete drawable rects
     */
    public void deleteDraws() {
        // Mode 0 clears the overlay, and stamping lastRequest drops pending toggles from earlier
        // requests.
        draw = 0;
        lastRequest=System.currentTimeMillis();
        can_i_draw_now = true;
        invalidate();
    }

}
