/*
 * Shows short toast messages and speaks optional voice messages, using shared static state: the
 * current Toast, a text-to-speech engine built in init, and a block flag. init must run before any
 * voice message, since it creates the speech engine, and it also clears the block flag.
 * blockToasty and onDestroy set the flag, so later calls show and say nothing until init runs
 * again. A message text of "#" skips that channel, and speech is also skipped when the global
 * voiceMsgsStatus setting is "0". Each toast is cancelled before the next is built, and a timed
 * cancel fires 2000 ms after each show.
 */
package com.zennera.skyAnalytics.skyID.skyHMI.messages;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.toasty.Toasty;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

public abstract class SkyMessenger {

    /**
     * This holds the current toast; hideToasty cancels it and sets it to null before each new one
     * is built.
     */
    private static Toast toasty;

    private static SkyCoreGoogleTTS googleTTS;

    public static boolean isSkyMessengerBlocked = false;

    /**
     * Creates the speech engine for the Language user parameter and turns off toast queueing. A
     * failure while applying the Toasty config is printed and ignored.
     */
    public static void init(Context context)
    {
        isSkyMessengerBlocked = false;
        googleTTS = new SkyCoreGoogleTTS(context, SkyIDSettings.UserPrams.get("Language"), 1.0f, "female");
        try {
            Toasty.Config.getInstance().allowQueue(false).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Durations arrive as text and are parsed with Integer.parseInt. A non-numeric toast duration
     * throws before anything is shown, and the outer catch swallows it. Unlike the int overloads,
     * this one records no trace and does not null-check the messages.
     */
    public static void communicateMessage(Context context, String toastyMsg, String toastyType, String toastyDuration, String voiceMsg, String voiceDuration)
    {
        try{
            if (!isSkyMessengerBlocked) {
                if (!toastyMsg.equals("#"))
                    toastyMessage(context, toastyMsg, toastyType, Integer.parseInt(toastyDuration));

                // The voice duration is parsed only once speech is reached, so a bad value there
                // loses only the speech, after the toast is already shown.
                if (!voiceMsg.equals("#") && (!SkyIDSettings.GlobalSettings.get("voiceMsgsStatus").equalsIgnoreCase("0"))) {
                    if (SkyIDSettings.UserPrams.get("Language").equalsIgnoreCase("ara"))
                        googleTTS.sayMsgPlease(voiceMsg, Integer.parseInt(voiceDuration));
                    else
                        googleTTS.sayMsgPlease(voiceMsg, Integer.parseInt(voiceDuration));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds an "info" trace of the toast text before the block check, so messages are traced even
     * while blocked or when the text is null.
     */
    public static void communicateMessage(Context context, String toastyMsg, String toastyType, int toastyDuration, String voiceMsg, int voiceDuration)
    {
        Trace.addTrace("info", "SDK_HMI_TRACE", "SDK_HMI_TRACE", toastyMsg);
        try{
            if (!isSkyMessengerBlocked) {
                if (toastyMsg != null && !toastyMsg.equals("#"))
                    toastyMessage(context, toastyMsg, toastyType, toastyDuration);

                if (voiceMsg != null && !voiceMsg.equals("#") && (!SkyIDSettings.GlobalSettings.get("voiceMsgsStatus").equalsIgnoreCase("0"))) {
                    if (SkyIDSettings.UserPrams.get("Language").equalsIgnoreCase("ara"))
                        googleTTS.sayMsgPlease(voiceMsg, voiceDuration);
                    else
                        googleTTS.sayMsgPlease(voiceMsg, voiceDuration);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like the int overload above, but passes showHide through to the Toasty builders
     * instead of true.
     */
    public static void communicateMessage(Context context, String toastyMsg, String toastyType, boolean showHide, int toastyDuration, String voiceMsg, int voiceDuration)
    {
        Trace.addTrace("info", "SDK_HMI_TRACE", "SDK_HMI_TRACE", toastyMsg);
        try{
            if (!isSkyMessengerBlocked) {
                if (toastyMsg != null && !toastyMsg.equals("#"))
                    toastyMessage(context, toastyMsg, toastyType, toastyDuration, showHide);

                if (voiceMsg != null && !voiceMsg.equals("#") && (!SkyIDSettings.GlobalSettings.get("voiceMsgsStatus").equalsIgnoreCase("0"))) {
                    if (SkyIDSettings.UserPrams.get("Language").equalsIgnoreCase("ara"))
                        googleTTS.sayMsgPlease(voiceMsg, voiceDuration);
                    else
                        googleTTS.sayMsgPlease(voiceMsg, voiceDuration);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels any previous toast, maps the type name to a Toasty style, shows the result and
     * schedules its cancel.
     */
    public static void toastyMessage(Context context, String toastyMsg, String toastyType, int toastyDuration, boolean showHide) {
        try {
            if(!isSkyMessengerBlocked) {
                try {

                    hideToasty();
                    // 0 info , 1  error , 2  success, 3  warning
                    int int_msg_type = -1;
                    // A null toastyType makes this string switch throw NullPointerException, which
                    // the catch below prints before ending the call.
                    switch (toastyType) {
                        case "info":
                            int_msg_type = 0;
                            break;
                        case "error":
                            int_msg_type = 1;
                            break;
                        case "success":
                            int_msg_type = 2;
                            break;
                        case "warning":
                            int_msg_type = 3;
                            break;
                    }

                    // An unrecognised type name leaves the code at -1, so no case matches. The
                    // field stays null after hideToasty, and nothing is shown.
                    switch (int_msg_type) {
                        case 0:
                            toasty = Toasty.info(context, toastyMsg, Toast.LENGTH_SHORT, showHide);
                            break;
                        case 1:
                            toasty = Toasty.error(context, toastyMsg, Toast.LENGTH_SHORT, showHide);
                            break;
                        case 2:
                            toasty = Toasty.success(context, toastyMsg, Toast.LENGTH_SHORT, showHide);
                            break;
                        case 3:
                            toasty = Toasty.warning(context, toastyMsg, Toast.LENGTH_SHORT, showHide);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    if (toasty!=null) {
                        toasty.show();
                    }
                    // Capturing this toast means the delayed cancel affects only it, even if a
                    // later call replaces the field.
                    final Toast shown = toasty;
                    // new Handler() binds to the calling thread's Looper, so this must run on a
                    // thread that has one. Otherwise the constructor throws, and the empty catch
                    // drops the timed cancel after the toast is already shown.
                    new Handler().postDelayed(() -> {
                        try {
                            // 2000 ms after it is shown, this toast is cancelled; a newer one
                            // keeps its own delay.
                            if (shown != null){
                                shown.cancel();
                            }
                        }catch (Exception e){}

                    }, 2000);
                } catch(Exception e){}

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds every toast with showHide set to true.
     */
    public static void toastyMessage(Context context, String toastyMsg, String toastyType, int toastyDuration) {
        try {
            if(!isSkyMessengerBlocked) {
                try {

                    hideToasty();
                    // 0 info , 1  error , 2  success, 3  warning
                    int int_msg_type = -1;
                    switch (toastyType) {
                        case "info":
                            int_msg_type = 0;
                            break;
                        case "error":
                            int_msg_type = 1;
                            break;
                        case "success":
                            int_msg_type = 2;
                            break;
                        case "warning":
                            int_msg_type = 3;
                            break;
                    }

                    switch (int_msg_type) {
                        case 0:
                            toasty = Toasty.info(context, toastyMsg, Toast.LENGTH_SHORT, true);
                            break;
                        case 1:
                            toasty = Toasty.error(context, toastyMsg, Toast.LENGTH_SHORT, true);
                            break;
                        case 2:
                            toasty = Toasty.success(context, toastyMsg, Toast.LENGTH_SHORT, true);
                            break;
                        case 3:
                            toasty = Toasty.warning(context, toastyMsg, Toast.LENGTH_SHORT, true);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    if (toasty!=null) {
                        toasty.show();
                    }
                    // The lambda reads the toasty field when it runs, so after 2000 ms it cancels
                    // whichever toast is current then. That may be one shown by a later call.
                    new Handler().postDelayed(() -> {
                        try {
                            if (toasty != null){
                                toasty.cancel();
                            }
                        }catch (Exception e){}

                    }, 2000);
                } catch(Exception e){}

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the block flag before hiding the current toast; only init clears the flag again.
     */
    public static void blockToasty() {
        isSkyMessengerBlocked = true;
        hideToasty();
    }

    public static void hideToasty() {
        try {
            if (toasty != null) {
                toasty.cancel();
                toasty = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Blocks messages, then stops and shuts down the speech engine. The googleTTS reference is
     * kept, and a new engine is built only when init runs again, which also clears the block flag.
     */
    public static void onDestroy() {
        blockToasty();

        if (googleTTS != null) {
            googleTTS.stop();
            googleTTS.shutdown();
        }
    }
}
