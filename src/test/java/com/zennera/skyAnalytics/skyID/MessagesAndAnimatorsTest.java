/*
 * Checks two kinds of feedback on the analysis screen under Robolectric. The first is the Wave
 * drawable behind the wave_progress bar, which the test draws into a bitmap and starts by hand.
 * The second is SkyMessenger.communicateMessage, whose toasts and spoken text are read back
 * through Robolectric's toast and text-to-speech shadows. Before each test, a fresh
 * DocumentAnalyzer is opened through openAnalyzer.
 */
package com.zennera.skyAnalytics.skyID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.spinkit.style.Wave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesAndAnimatorsTest extends StandIns {
    /**
     * Rebuilt by open() before every test, so no test sees views or messenger output left by
     * another.
     */
    DocumentAnalyzer activity;

    @Before
    public void open() {
        activity = openAnalyzer();
    }

    @Test
    public void theLoadingWaveShowsAndRuns() {
        ProgressBar progress = activity.findViewById(R.id.wave_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Wave wave = (Wave) progress.getIndeterminateDrawable();
        // A drawable starts with empty bounds, so without this the 100 by 100 bitmap would be
        // drawn into a zero-sized rectangle and stay blank.
        wave.setBounds(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        // Pixel (6, 50) must carry the bounder_corners colour, while pixel (1, 50), nearer the
        // left edge, stays fully transparent (0). Together they pin both the colour and the left
        // inset of the drawing.
        assertEquals(activity.getResources().getColor(R.color.bounder_corners), bitmap.getPixel(6, 50));
        assertEquals(0, bitmap.getPixel(1, 50));

        // ProgressBar runs its drawable only while its window shows, and Robolectric's stays hidden
        wave.start();
        // Starting the wave must also start its children; the fifth child, index 4, is checked as
        // a sample.
        assertTrue(wave.isRunning() && wave.getChildAt(4).isRunning());
        wave.stop();
        assertFalse(wave.isRunning());
    }

    @Test
    public void messagesShowAToastOfTheirKindAndSpeakUntilBlocked() {
        // The kind argument picks the icon: "success" gives ic_check_white_24dp and "error" gives
        // ic_clear_white_24dp, read back from the shadow of the icon's background drawable.
        SkyMessenger.communicateMessage(activity, "Bien", "success", 1, "#", 0);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Bien", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(R.drawable.ic_check_white_24dp, shadowOf(toast.getView().findViewById(R.id.toast_icon).getBackground()).getCreatedFromResId());

        SkyMessenger.communicateMessage(activity, "Erreur", "error", 1, "#", 0);
        assertEquals(R.drawable.ic_clear_white_24dp, shadowOf(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_icon).getBackground()).getCreatedFromResId());

        // Robolectric never finishes engine start-up on its own. The test fires the captured init
        // listener with SUCCESS, and only then checks that the fifth argument is what gets spoken.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        SkyMessenger.communicateMessage(activity, "#", "info", 1, "Placez votre document", 0);
        assertEquals("Placez votre document", shadowOf(tts).getLastSpokenText());

        // After blockToasty, a further message must add no toast and leave the last spoken text
        // unchanged, so both are compared with values taken before blocking.
        int shown = ShadowToast.shownToastCount();
        SkyMessenger.blockToasty();
        SkyMessenger.communicateMessage(activity, "Encore", "info", 1, "Encore", 0);
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals("Placez votre document", shadowOf(tts).getLastSpokenText());
    }
}
