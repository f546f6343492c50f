/*
 * Drives the NFC step of a document analysis under Robolectric. Setup switches on an NFC reader,
 * applies the settings the licence answer would give, and starts the analyzer through the host's
 * Cordova call. It then hands the manager an OCR result whose requested steps include NFC, which
 * arms a chip read keyed from the OCR fields. The tests cover how chip data merges with OCR data
 * in the result, how a refused key leads to the key-entry dialog, and how the NFC timeout treats a
 * session that ended or got no chip answer. Private fields are read by reflection, so renaming
 * them breaks these tests.
 */
package com.zennera.skyAnalytics.skyID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;

import com.obvara.baridbankmobile.Host;
import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyServices.NFCBasedDocsAnalyzer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jmrtd.BACKeySpec;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NFCBasedDocsAnalyzerTest extends StandIns {
    /**
     * The document number and the two dates feed the chip key. first_name and address are checked
     * later to see which side wins the merge.
     */
    static final String OCR = "{\"document_number\":\"AB1234567\",\"birth_date\":\"15/03/1990\",\"validity_date\":\"01/01/2030\",\"first_name\":\"SARA\",\"address\":\"RABAT\"}";
    ActivityController<DocumentAnalyzer> analyzer;
    DocumentAnalyzerManager manager;
    /**
     * Paths of the files handed in as OCR images, kept so the tests can tell which side's path
     * reaches the result.
     */
    Map<String, String> ocrFiles = new HashMap<>();

    /** An NFC reader that is on, and a session whose OCR result asks for the chip. */
    @Before
    public void startTheNfcStep() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.nxp.mifare", true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // Both flags are "0". The product log URL and trace URL point at the test server.
        settingsBehindTheLicence("0", "0");
        analyzer = startAnalyzer(new Host());
        // The manager is private to the activity. The tests call its handle* methods directly
        // instead of going through the camera.
        manager = ReflectionHelpers.getField(analyzer.get(), "documentAnalyzerManager");
        ocrFiles.put("FaceFile_1", file("ocr-face").getPath());
        ocrFiles.put("DocumentFrontSideFile", file("front").getPath());
        // The fourth argument lists the requested steps. With "NFC" among them, the OCR result
        // does not end the session; it leads on to the chip step checked below.
        manager.handleOCRResult(OCR, ocrFiles, new HashSet<>(), new HashSet<>(Arrays.asList("OCR", "NFC")), null);
        // Runs the main-looper work posted by the OCR result, so the NFC screen and foreground
        // dispatch are in place before any test starts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call makes a new temp .jpg whose content is its own name, so every file differs in both
     * path and bytes.
     */
    static File file(String name) throws Exception {
        File file = File.createTempFile(name, ".jpg");
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    /**
     * Reads the key from two private fields deep on every call, so a call after the dialog sees
     * the replaced key rather than a stale copy.
     */
    BACKeySpec bacKey() {
        NFCBasedDocsAnalyzer nfc = ReflectionHelpers.getField(manager, "nFCBasedDocsAnalyzer");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(nfc, "nFCAPI"), "bacKey");
    }

    @Test
    public void theChipsFieldsAndFilesReplaceTheOcrOnesInTheResult() throws Exception {
        // Foreground dispatch must be enabled for the analyzer itself.
        assertEquals(analyzer.get(), shadowOf(NfcAdapter.getDefaultAdapter(analyzer.get())).getEnabledActivity());
        // the system fills the tag into the dispatch intent
        shadowOf(NfcAdapter.getDefaultAdapter(analyzer.get())).getIntent().send(analyzer.get(), 0, new Intent().putExtra("tag", "filled in"));
        assertEquals("filled in", shadowOf(analyzer.get()).getNextStartedActivity().getStringExtra("tag"));
        assertEquals("Veuillez mettre votre téléphone sur le document afin que nous puissions extraire vos informations personnelles à l'aide de la technologie NFC",
                ((android.widget.TextView) analyzer.get().findViewById(R.id.textView_nfc_sentence)).getText().toString());
        // The dates go from dd/MM/yyyy to yyMMdd. 15/03/1990 becomes 900315, and 01/01/2030
        // becomes 300101.
        assertEquals("AB1234567", bacKey().getDocumentNumber());
        assertEquals("900315", bacKey().getDateOfBirth());
        assertEquals("300101", bacKey().getDateOfExpiry());

        File chipFace = file("chip-face");
        // The chip answer changes first_name, adds nationality and brings its own FaceFile_1, but
        // has no address or front side.
        manager.handleNFCResult("{\"first_name\":\"SARAH\",\"nationality\":\"MAR\"}", new HashMap<>(Map.of("FaceFile_1", chipFace.getPath())));

        Intent result = shadowOf(analyzer.get()).getResultIntent();
        JSONObject informations = new JSONObject(result.getStringExtra("RequestedInformations"));
        // Merge rule: chip values replace OCR ones (SARAH over SARA), OCR-only fields such as
        // address survive, and chip-only fields such as nationality are added.
        // OCRBasedRequestedInformations keeps the untouched OCR values.
        assertEquals("SARAH", informations.getString("first_name"));
        assertEquals("RABAT", informations.getString("address"));
        assertEquals("MAR", informations.getString("nationality"));
        assertEquals("SARA", new JSONObject(result.getStringExtra("OCRBasedRequestedInformations")).getString("first_name"));
        JSONObject files = new JSONObject(result.getStringExtra("RequestedFiles"));
        // The chip face fills both FaceFile_1 and FaceFile. DocumentFrontSideFile, which the chip
        // lacks, keeps the OCR path, and OCRBasedRequestedFiles keeps the OCR face.
        assertEquals(chipFace.getPath(), files.getString("FaceFile_1"));
        assertEquals(chipFace.getPath(), files.getString("FaceFile"));
        assertEquals(ocrFiles.get("DocumentFrontSideFile"), files.getString("DocumentFrontSideFile"));
        assertEquals(ocrFiles.get("FaceFile_1"), new JSONObject(result.getStringExtra("OCRBasedRequestedFiles")).getString("FaceFile_1"));
    }

    @Test
    public void aChipThatRefusesTheKeyOpensTheKeyDialogWhichStartsTheNextRead() throws Exception {
        // createMockTag is a hidden platform method, reached by reflection. It builds a tag with
        // one technology and an empty extras bundle.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ReflectionHelpers.ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ReflectionHelpers.ClassParameter.from(int[].class, new int[]{3}),
                ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
        // The read ends asynchronously, so the test polls with waitFor until a dialog appears, for
        // at most 10 s.
        analyzer.get().onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // the chip stand-in answers no APDU: PACE, then BAC, fail
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText number = dialog.findViewById(R.id.input_document_number);
        // The dialog is prefilled from the OCR fields, with dates shown as dd-MM-yyyy: 01/01/2030
        // appears as 01-01-2030.
        assertEquals("AB1234567", number.getText().toString());
        assertEquals("01-01-2030", ((EditText) dialog.findViewById(R.id.input_expiration_date)).getText().toString());
        assertEquals("15-03-1990", ((EditText) dialog.findViewById(R.id.input_date_of_birth)).getText().toString());

        // Surrounding spaces must be trimmed, so " CD9876543 " becomes "CD9876543" in the new key.
        // The unedited birth date still gives 900315.
        number.setText(" CD9876543 ");
        dialog.findViewById(R.id.dialog_verify_nfc_key_submit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("CD9876543", bacKey().getDocumentNumber());
        assertEquals("900315", bacKey().getDateOfBirth());
        // in_progress is static: once the dialog is submitted it must be false, and a leftover
        // true would carry into later tests.
        assertFalse(NFCBasedDocsAnalyzer.in_progress.get());
    }

    @Test
    public void aSessionThatEndedBeforeTheNfcTimeoutIsLeftAsItEnded() {
        // The timeout is armed, then the session is ended by back press. After the activity is
        // destroyed, idling well past the delay must leave StatusCode at the "993" the ending set.
        manager.returnResultAfterTimeDelay(1000);
        analyzer.get().onBackPressed();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        analyzer.pause().stop().destroy();
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("993", manager.StatusCode);
    }

    @Test
    public void withNoChipResultTheNfcTimeoutFailsTheSessionWith006() {
        // With no chip result at all, idling 10 s of looper time lets the posted timeout run, and
        // it must finish with RESULT_Not_OK and status "006".
        manager.returnResultAfterTimeDelay(1000);
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(DocumentAnalyzer.RESULT_Not_OK, shadowOf(analyzer.get()).getResultCode());
        assertEquals("006", shadowOf(analyzer.get()).getResultIntent().getStringExtra("StatusCode"));
    }
}
