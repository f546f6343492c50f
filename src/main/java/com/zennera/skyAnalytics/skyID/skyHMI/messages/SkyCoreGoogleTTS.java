package com.zennera.skyAnalytics.skyID.skyHMI.messages;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;

import java.util.Locale;

/**
 * Speaks the SDK's messages with Android's TextToSpeech in the session language (e.g. "fra" or
 * "ara"), at the given rate, with a voice whose name holds the given word when one exists.
 * Messages asked for before the engine is ready are dropped.
 */
public class SkyCoreGoogleTTS implements TextToSpeech.OnInitListener {

    private final TextToSpeech textToSpeech;
    private final Locale locale;
    private final float rate;
    private final String voice;
    private boolean ready = false;

    public SkyCoreGoogleTTS(Context context, String language, float rate, String voice) {
        this.locale = (language == null) ? Locale.getDefault() : new Locale(language);
        this.rate = rate;
        this.voice = voice;
        this.textToSpeech = new TextToSpeech(context.getApplicationContext(), this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Trace.addTrace(Trace.WARNING_TRACE, "SkyCoreGoogleTTS-onInit", "", "status " + status);
            return;
        }
        textToSpeech.setLanguage(locale);
        textToSpeech.setSpeechRate(rate);
        try {
            for (Voice v : textToSpeech.getVoices()) {
                if (v.getLocale().getISO3Language().equals(locale.getISO3Language()) && v.getName().contains(voice)) {
                    textToSpeech.setVoice(v);
                    break;
                }
            }
        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "SkyCoreGoogleTTS-onInit", e);
        }
        ready = true;
    }

    /** queueMode is TextToSpeech.QUEUE_FLUSH (0) or QUEUE_ADD (1). */
    public void sayMsgPlease(String message, int queueMode) {
        if (ready) textToSpeech.speak(message, queueMode, null, String.valueOf(System.currentTimeMillis()));
    }

    public void stop() {
        textToSpeech.stop();
    }

    public void shutdown() {
        textToSpeech.shutdown();
    }
}
