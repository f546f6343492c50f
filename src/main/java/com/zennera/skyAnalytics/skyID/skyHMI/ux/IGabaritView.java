package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.graphics.Rect;

/**
 * Contract for a view finder that exposes and styles its framing rectangle.
 */
public interface IGabaritView {

    void setupViewFinder();

    Rect getFramingRect();

    void setFramingRectDims(float w, float h, float leftOffsetPers, float topOffsetPers);

    void setBorderColor(int color);
}
