/*
 * Static helpers for styling toasts: they load drawables and colours from resources, tint
 * drawables with a colour filter and set view backgrounds. tint9PatchDrawableFrame chains
 * getDrawable and tintIcon to produce a coloured toast frame.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.toasty;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.zennera.skyAnalytics.R;

abstract class ToastyUtils {

    public ToastyUtils() {
    }

    public static Drawable tintIcon(Drawable drawable, int color) {
        // SRC_IN keeps the drawable's alpha shape and replaces its colours with the given colour;
        // the same drawable object that was passed in is changed and returned.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable tint9PatchDrawableFrame(Context context, int color) {
        // The cast requires R.drawable.toast_frame to resolve to a nine-patch; any other drawable
        // type throws ClassCastException here.
        NinePatchDrawable toastDrawable = (NinePatchDrawable) getDrawable(context, R.drawable.toast_frame);
        return tintIcon(toastDrawable, color);
    }

    public static void setBackground(@NonNull View view, @NonNull Drawable drawable) {
        view.setBackground(drawable);
    }

    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int id) {
        // AppCompatResources can also inflate vector drawables on platform versions without native
        // support for them.
        return AppCompatResources.getDrawable(context, id);
    }

    @ColorInt
    public static int getColor(@NonNull Context context, @ColorRes int id) {
        return ContextCompat.getColor(context, id);
    }
}
