package stubs;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GIF decoder of android-gif-drawable, whose native library can't load on the
 * JVM: no resource opens as a GIF, so GifImageView shows it as a plain image (the placeholders in
 * res/drawable). Registered for every run in robolectric.properties.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils")
public class ShadowGifDrawable {
    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
