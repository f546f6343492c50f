package com.zennera.skyAnalytics.skyID.skyEye.configs;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class NFCConfigs {

    private static Map<String, String> NFCConfigs = new HashMap<>();

    public static Map<String, String> NFCConfigs(Activity activity) {

        NFCConfigs = new HashMap<>();
        // getDefaultAdapter returns null on devices without NFC hardware. MIFARE support is a
        // separate system feature flag.
        NFCConfigs.put("NFCSupport", (NfcAdapter.getDefaultAdapter(activity) != null) + "");
        NFCConfigs.put("NFCMifareSupport", activity.getPackageManager().hasSystemFeature("com.nxp.mifare") + "");
        return NFCConfigs;
    }

    /**
     * A convenience method to check whether NFC hardware is available on device.
     *
     * @param activity The calling activity.
     * @return Returns true if nfc hardware is found.
     */
    public static boolean isNFCSupported(Context activity) {
        return NfcAdapter.getDefaultAdapter(activity) != null;
    }

    /**
     * A convenience method to check whether NFC MIFARECLASSIC feature is present on device.
     *
     * @param activity The calling activity.
     * @return Returns true if mifare nfc feature is supported.
     */
    public static boolean isNFCMifareClassicSupported(Context activity) {
        return activity.getPackageManager().hasSystemFeature("com.nxp.mifare");
    }

    /**
     * A convenience method to check whether NFC hardware is available and NFC M1 Mifare Data Processing Mode supported on device.
     *
     * @param activity The calling activity.
     * @return Returns true if NFC M1 Mifare Data Processing Mode supported on Device.
     */
    public static boolean isNFCProcessingModeSupported(Context activity) {

        return isNFCSupported(activity) && isNFCMifareClassicSupported(activity);
    }


    /**
     * A convenience method to check whether NFC is enabled on device.
     *
     * @param activity The calling activity.
     * @return Returns true if NFC is enabled.
     */
    public static boolean isNFCEnabled(Context activity) {
        // The support check comes first because the adapter is null without NFC hardware, and
        // calling isEnabled on null would throw.
        if (isNFCSupported(activity)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            return nfcAdapter.isEnabled();
        }
        return false;
    }
}
