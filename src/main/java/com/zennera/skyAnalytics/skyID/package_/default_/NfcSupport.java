package com.zennera.skyAnalytics.skyID.package_.default_;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;

import java.util.HashMap;
import java.util.Map;

public class NfcSupport {

    /** Storage for Mappings computed by {@link #collectNfcSupport(Activity)}.*/
    private static Map<String, String> supportCache = new HashMap<>();

    /**
     * <p>
     * Check if the phone supports NFC (Near Field Communication) and MIFARE.
     * The MIFARE feature is only checked when an NFC adapter is present.
     * </p>
     *
     * @param context Context for getting Information about this App.
     * @return Boolean: True if the current android device supports NFC and Mifare, False if not.
     */
    public static boolean hasNfcMifare(Context context)
    {
        boolean hasNfcSupport = NfcAdapter.getDefaultAdapter(context) != null;

        // Without an adapter, the package manager is never queried.
        return hasNfcSupport && context.getPackageManager().hasSystemFeature("com.nxp.mifare");
    }

    /** Collect information if the phone supports NFC and MIFARE.
     * <br>Results are stored to {@link #supportCache} for "NFCSupport" and "NFCMifareSupport".
     * @param activity Activity needed to obtain package manager. */
    public static Map<String,String> collectNfcSupport(Activity activity)
    {
        // Replaces the map rather than clearing it, so maps returned by earlier calls keep their
        // old values.
        supportCache = new HashMap<>();

        boolean hasNfcSupport = (NfcAdapter.getDefaultAdapter(activity) != null);
        // Stored as the strings "true" or "false".
        supportCache.put("NFCSupport", "" + hasNfcSupport);

        // Queried even without an adapter, unlike hasNfcMifare, so "NFCMifareSupport" can be
        // "true" while "NFCSupport" is "false".
        boolean isMifareSupport = activity.getPackageManager().hasSystemFeature("com.nxp.mifare");
        supportCache.put("NFCMifareSupport", "" + isMifareSupport);

        return supportCache;
    }


    public static boolean isNfcEnabled(Context activity){
        boolean enabled = false;
        // No default adapter means no NFC hardware, so the result stays false.
        if (NfcAdapter.getDefaultAdapter(activity) != null){
            enabled = NfcAdapter.getDefaultAdapter(activity).isEnabled();
        }
        return enabled;
    }
}
