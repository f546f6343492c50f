/*
 * Contract for a framing overlay: set it up, get its framing rectangle, size it for portrait and
 * landscape, and set its border color.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.graphics.Rect;

public interface IGabaritView {

    void setupViewFinder();

    Rect getFramingRect();

    void setFramingRectDims(float widthPers, float heightRatio, float landscapeHeightPers, float landscapeWidthRatio);

    void setBorderColor(int color);
}
