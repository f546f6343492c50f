/*
 * Plays a beep tone and a one-shot vibration whose lengths and volume are fixed at construction.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.ux;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Manages beeps and vibrations for various possibilities
 */
public final class BeepManager {
    private static final String TAG = "BeepManager";

    Vibrator vibrator;
    ToneGenerator toneGenerator;
    int sound_duration;
    int vibration_duration;

    /**
     * Durations are in milliseconds; volume_sound is the ToneGenerator volume from 0 to 100,
     * played on the music stream.
     */
    public BeepManager(Context context, int vibration_duration_,  int volume_sound, int sound_duration_) {
        this.sound_duration = sound_duration_;
        this.vibration_duration = vibration_duration_;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, volume_sound);
    }

    public void vibrate() {
        // VibrationEffect needs API level 26 or higher.
        vibrator.vibrate(VibrationEffect.createOneShot(vibration_duration, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    public void beep() {
        // startTone returns at once; the tone stops on its own after sound_duration ms.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, sound_duration);
    }
}
