/*
 * Reads an electronic identity document over NFC. startNFCScanning builds a BAC key from the
 * document number, birth date and expiry date, and routes IsoDep tags to the host activity through
 * foreground dispatch. handleIntent passes each discovered tag, with the stored key, to NFCReader
 * and returns its result map. stopNFCScanning turns the dispatch off. startNFCScanning must run
 * before handleIntent, because bacKey is only assigned there.
 */
package com.zennera.skyAnalytics.skyID.skyServices.tools.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.util.Log;

import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorNFC;

import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;

public class NFCAPI {
    Activity motherActivity;
    /**
     * Replaced on each startNFCScanning call and read by handleIntent; it stays null until the
     * first call.
     */
    private BACKeySpec bacKey;
    private NfcAdapter mNfcAdapter;

    public NFCAPI(Activity activity) {
        motherActivity = activity;
        // Insert Bouncy Castle Provider
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(motherActivity);
    }

    public void startNFCScanning(String docNumber, String birthDate, String expireDate) {
        try {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(motherActivity);
            bacKey = new BACKey(docNumber, birthDate, expireDate);
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
                // SINGLE_TOP reopens this same activity, so a scanned tag is delivered as a new
                // intent to the running instance. FLAG_MUTABLE lets the system add the tag extras
                // to that intent.
                Intent i = new Intent(motherActivity, motherActivity.getClass());
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pending = PendingIntent.getActivity(motherActivity, 0, i, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                String[][] techList = new String[][]{{IsoDep.class.getName()}};
                mNfcAdapter.enableForegroundDispatch(motherActivity, pending, null, techList);
                Log.d("NFCBasedDocsAnalyzer", "NFCAPI.startNFCScanning  ");
            }
        } catch (IllegalArgumentException e) {
            // A malformed document number or date: the same key would fail again.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure retries the whole setup after 2000 ms, repeating until it
            // succeeds. The Handler binds to the calling thread's looper, so this must be called
            // on a looper thread.
            new Handler().postDelayed(() -> {
                startNFCScanning(docNumber, birthDate, expireDate);
            }, 2000);
        }
    }

    public void stopNFCScanning() {
        Log.d("NFCBasedDocsAnalyzer", "NFCAPI.stopNFCScanning  ");
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(motherActivity);
        }
    }

    public Map<String, Object> handleIntent(Intent intent, AnimatorNFC animatorNFC) {
        Log.d("NFCBasedDocsAnalyzer", "NFCAPI.handleIntent  ");
        try {
            Map<String, Object> mrzMaps = new HashMap<>();
            // Other actions, or tags without IsoDep, yield an empty map, while an exception yields
            // null, so callers must tell the two apart.
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
                Tag tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
                List<String> techList = Arrays.asList(tag.getTechList());
                if (techList.contains("android.nfc.tech.IsoDep")) {
                    NFCReader nfcReader = new NFCReader(animatorNFC);
                    mrzMaps = nfcReader.readNFCTag(IsoDep.get(tag), bacKey, motherActivity);
                }
            }
            return mrzMaps;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
