/*
 * On an uncaught exception, the handler first refreshes the static device configs. It then
 * collects the exception's cause, stack trace, messages and class names into JSON, and reports
 * them through a warning message, a critical trace and the manager, using the "999" channel
 * message. After that it blocks the messenger. Any Exception thrown while reporting is swallowed,
 * so a failed report still reaches the previous handler.
 */
package com.zennera.skyAnalytics.skyID.skyEye;

import android.app.Activity;
import android.util.Log;

import com.zennera.skyAnalytics.skyID.ManagerInterface;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes over the process-wide default handler and reports any uncaught exception through a user
 * message, a critical trace and the manager, then hands it on to the previous default handler.
 */
public class SkyIDExceptionHandler  implements  Thread.UncaughtExceptionHandler{
    private static final String TAG = "SkyIDExceptionHandler";
    /**
     * Captured before this instance replaces the default, so delegation goes to the earlier
     * handler and not back to this one; a second instance would chain to the first.
     */
    private final Thread.UncaughtExceptionHandler rootHandler;
    private volatile boolean isRequestSent = false;
    private final Activity motherActivity;
    ManagerInterface manager;


    /**
     * Construction affects the whole process: from then on, every thread without its own handler
     * reports here.
     */
    public SkyIDExceptionHandler(Activity activity, ManagerInterface manager)
    {
        motherActivity = activity ;
        rootHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.manager = manager;
    }



    @Override
    public void uncaughtException(Thread t, Throwable e){

        try {

            DeviceConfigs.UpdateDeviceConfigs(motherActivity);
            JSONObject info = new JSONObject();
            // A JSON error here leaves info with whatever keys were already added, and reporting
            // continues with that partial object.
            try
            {
                // Cause fields are added only when a cause exists; otherwise those keys are absent
                // from info.
                if(e.getCause() != null)
                {
                    info.put("CauseMessage", e.getCause().getMessage());
                    info.put("CauseLocalizedMessage", e.getCause().getLocalizedMessage());
                }
                // The stack trace is printed into a string writer so it can be stored in info and
                // logged as one text.
                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                String stacktrace = result.toString();
                info.put("StackTrace", stacktrace);
                info.put("Message", e.getMessage());
                info.put("LocalizedMessage", e.getLocalizedMessage());
                info.put("toString", e.toString());
                info.put("ClassName", e.getClass().getName());
                info.put("CanonicalName", e.getClass().getCanonicalName());
                Log.e(TAG, stacktrace);

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            e.printStackTrace();
            isRequestSent = false;
            SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("999"), "warning", 1, SkyIDSettings.getChannelMessage("999"),0);
            Trace.addTrace(Trace.CRITICAL_TRACE,TAG,"Exception",info.toString());
            manager.handleFailedOperations(motherActivity,5763,"999",SkyIDSettings.getChannelMessage("999","eng"));
            SkyMessenger.isSkyMessengerBlocked = true;

        }
        catch (Exception ex)
        {
            // An Exception raised while reporting skips the remaining reporting steps but still
            // lets control reach the previous handler below.
            ex.printStackTrace();
        }
        // The previous default handler then ends the process as it would have.
        if (rootHandler != null) rootHandler.uncaughtException(t, e);
    }


}
