/*
 * Builds toasts with a custom layout: each of the four public builders passes its icon and colour
 * resources to custom. custom tints the frame, the icon and the text, then returns the toast
 * without showing it, so the caller must call show. A global queue switch, set only through
 * Config, makes each new toast cancel the previous one.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux.toasty;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennera.skyAnalytics.R;

/**
 * Coloured toasts: info, error, success and warning, each on the tinted toast frame, with an
 * optional icon. With queueing off, a new toast cancels the one still shown.
 */
public abstract class Toasty {

    /**
     * Read by custom on every build; Config.apply is its only writer.
     */
    private static boolean allowQueue = true;
    /**
     * Updated only while queueing is off, so after queueing is turned back on, later builds no
     * longer cancel this toast.
     */
    private static Toast lastToast;

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, R.drawable.ic_info_outline_white_24dp, R.color.infoColor, duration, withIcon);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, R.drawable.ic_clear_white_24dp, R.color.errorColor, duration, withIcon);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, R.drawable.ic_check_white_24dp, R.color.successColor, duration, withIcon);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, R.drawable.ic_error_outline_white_24dp, R.color.warningColor, duration, withIcon);
    }

    @SuppressLint("ShowToast")
    private static Toast custom(Context context, CharSequence message, int iconRes, int colorRes, int duration, boolean withIcon) {
        // makeText supplies the message and duration; its default view is replaced by setView
        // below.
        Toast toast = Toast.makeText(context, message, duration);
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        ImageView icon = layout.findViewById(R.id.toast_icon);
        TextView text = layout.findViewById(R.id.toast_text);
        // The frame's background is a nine-patch tinted with the builder's colour.
        ToastyUtils.setBackground(layout, ToastyUtils.tint9PatchDrawableFrame(context, ToastyUtils.getColor(context, colorRes)));
        if (withIcon) {
            Drawable drawable = ToastyUtils.getDrawable(context, iconRes);
            // The icon is set as the ImageView's background and tinted with the default text
            // colour; without an icon the view is removed from the layout with GONE.
            ToastyUtils.setBackground(icon, ToastyUtils.tintIcon(drawable, ToastyUtils.getColor(context, R.color.defaultTextColor)));
        } else {
            icon.setVisibility(View.GONE);
        }
        text.setText(message);
        text.setTextColor(ToastyUtils.getColor(context, R.color.defaultTextColor));
        toast.setView(layout);
        if (!allowQueue) {
            // The previous toast is cancelled at build time, before the new one is shown.
            if (lastToast != null) lastToast.cancel();
            lastToast = toast;
        }
        return toast;
    }

    public static class Config {
        /**
         * Each getInstance starts from true, so calling apply without allowQueue turns queueing
         * back on.
         */
        private boolean allowQueue = true;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config allowQueue(boolean allowQueue) {
            this.allowQueue = allowQueue;
            return this;
        }

        public void apply() {
            Toasty.allowQueue = allowQueue;
        }
    }
}
