/*
 * Runs an NFC chip read of an identity document and routes its outcome. feed parses the requested
 * data into dataJSON, startNFCScanning turns it into a document number and two yyMMdd dates and
 * arms the reader, handleIntent starts a background read for an incoming tag intent, and
 * onPostExecute decides what happens next. A successful read saves the face image, records its
 * path in RequestedFiles and hands the MRZ JSON to the ResultHandler after a delay. A rejected key
 * opens a dialog where the user corrects the three key fields before rescanning, and other results
 * lead to a delayed rescan. The static in_progress flag admits one read at a time and every rescan
 * path here clears it first. feed must run before startNFCScanning, which reads dataJSON.
 */
package com.zennera.skyAnalytics.skyID.skyServices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.zennera.skyAnalytics.R;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.messages.SkyMessenger;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorNFC;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.BeepManager;
import com.zennera.skyAnalytics.skyID.skyServices.tools.nfc.NFCAPI;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;
import com.zennera.skyAnalytics.skyID.utils.DiversUtils;
import com.zennera.skyAnalytics.skyID.utils.ImageJUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class NFCBasedDocsAnalyzer {
    ResultHandler resultHandler;
    Activity motherActivity;
    BeepManager beepManager;
    /**
     * Raw JSON text given to feed; dataJSON is parsed from it.
     */
    String RequestedInformations;
    /**
     * Maps file keys to saved file paths and is passed to the ResultHandler. Each feed call
     * replaces it with a new empty map.
     */
    Map<String,String> RequestedFiles;
    String GUID;
    NFCAPI nFCAPI;
    public static int process_steps = -1;
    /**
     * Static guard so that repeated key-rejection results open only one correction dialog. It is
     * cleared by the dialog's cancel and submit buttons and when building the dialog fails.
     */
    public static boolean is_dialog_opened = false;
    public AnimatorNFC animatorNFC;
    /**
     * These three fields form the key handed to the NFC reader, with both dates held as yyMMdd
     * text.
     */
    String document_number = "";
    String birth_date = "";
    String validity_date = "";
    /**
     * Stays null until a feed call parses successfully, and keeps its previous value when a later
     * parse fails.
     */
    JSONObject dataJSON;
    /**
     * Static, so it is shared across instances. Set by handleIntent when a read starts and cleared
     * by stopNFCScanning, the retry paths and the dialog buttons.
     */
    public static AtomicBoolean in_progress = new AtomicBoolean(false);
    /**
     * Every construction resets the static process_steps and in_progress, so a flag left set by an
     * earlier instance does not block this one.
     */
    public NFCBasedDocsAnalyzer(Activity parent, ResultHandler _resultHandler){
        motherActivity = parent;
        resultHandler = _resultHandler;
        GUID = DiversUtils.GuidGenerator();
        animatorNFC = new AnimatorNFC(parent);
        process_steps = -1;
        beepManager = new BeepManager(parent, 500,100,750);
        nFCAPI = new NFCAPI(motherActivity);
        in_progress.set(false);
    }


    public void feed(String _RequestedInformations, Map<String,String> _RequestedFiles, String _GUID){
        // Replaces the GUID generated in the constructor.
        GUID = _GUID;
        RequestedFiles = new HashMap<>();
        RequestedInformations = _RequestedInformations;
        try {
            dataJSON = new JSONObject(RequestedInformations);
        }catch(Exception e){
            Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-startNFCScanningForTheFirstTime-1", e);
        }
    }

    /**
     * The key fields are assigned in order, so a failure partway through keeps the fields already
     * set plus the older values of the rest. Scanning below is started regardless, using whatever
     * the fields hold.
     */
    public void startNFCScanning(){
        try {
            document_number = dataJSON.getString("document_number");
            // Non-digits are removed and the digit count picks the input pattern. With six or
            // fewer digits it is read as ddMMyy: "15-03-90" becomes "150390" and then "900315".
            // With more it is read as ddMMyyyy: "15/03/1990" becomes "15031990" and then "900315".
            if(dataJSON.getString("birth_date").replaceAll("[^0123456789]", "").length() <= 6){
                birth_date = new SimpleDateFormat("yyMMdd", new Locale("fr", "MA")).format(Objects.requireNonNull(new SimpleDateFormat("ddMMyy", new Locale("fr", "MA")).parse(dataJSON.getString("birth_date").replaceAll("[^0123456789]", "") )));
            }else{
                birth_date = new SimpleDateFormat("yyMMdd", new Locale("fr", "MA")).format(Objects.requireNonNull(new SimpleDateFormat("ddMMyyyy", new Locale("fr", "MA")).parse(dataJSON.getString("birth_date").replaceAll("[^0123456789]", "") )));
            }

            // Same conversion as the birth date. With ddMMyy input, SimpleDateFormat places the
            // two-digit year within 80 years before and 20 years after the current date.
            if(dataJSON.getString("validity_date").replaceAll("[^0123456789]", "").length() <= 6){
                validity_date = new SimpleDateFormat("yyMMdd", new Locale("fr", "MA")).format(Objects.requireNonNull(new SimpleDateFormat("ddMMyy", new Locale("fr", "MA")).parse(dataJSON.getString("validity_date").replaceAll("[^0123456789]", "") )));
            }else{
                validity_date = new SimpleDateFormat("yyMMdd", new Locale("fr", "MA")).format(Objects.requireNonNull(new SimpleDateFormat("ddMMyyyy", new Locale("fr", "MA")).parse(dataJSON.getString("validity_date").replaceAll("[^0123456789]", "") )));
            }
            Log.d("NFCBasedDocsAnalyzer", "access key data prepared");
        }catch(Exception e){
            Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-startNFCScanning-1", e);
            e.printStackTrace();
        }

        try {
            // The scanning animation is shown before the reader is armed. Both sit in their own
            // try so that a failure in key preparation does not stop them.
            animatorNFC.startOnScanningAnimation();
            nFCAPI.startNFCScanning(document_number, birth_date, validity_date);
        }catch(Exception e){
            Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-startNFCScanning-3", e);
            e.printStackTrace();
        }
    }


    public void handleIntent(Intent currentIntent){
        Log.d("NFCBasedDocsAnalyzer", "NFCBasedDocsAnalyzer.handleIntent  ");
        try {
            // Only the caller that flips the flag from false to true starts a task, and tag
            // intents arriving while a read is flagged are dropped. The flag is not cleared here
            // but by the paths in onPostExecute, the dialog buttons or stopNFCScanning.
            if(in_progress.compareAndSet(false, true)) {
                animatorNFC.startOnReadingAnimation();
                new NFCTagReadingTask(currentIntent, animatorNFC).execute();
            }
        }catch(Exception e){
            Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-handleIntent-1", e);
            e.printStackTrace();
        }
    }

    public void stopNFCScanning(){
        Log.d("NFCBasedDocsAnalyzer", "NFCBasedDocsAnalyzer.stopNFCScanning  ");
        try {
            // Clearing the flag first lets the next tag intent start a read even if stopping the
            // reader throws.
            in_progress.set(false);
            nFCAPI.stopNFCScanning();
        }catch(Exception e){
            Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-stopNFCScanning-1", e);
        }
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so all
     * UI, Handler and dialog work below happens on the main thread.
     */
    public class NFCTagReadingTask extends AsyncTask<Void,Void,Map<String,Object>> {
        Intent currentIntent;
        AnimatorNFC animatorNFC;

        public NFCTagReadingTask(Intent currentIntent_, AnimatorNFC animatorNFC_){
            currentIntent = currentIntent_;
            animatorNFC = animatorNFC_;
        }
        @Override
        public Map<String,Object> doInBackground(Void... voids) {

            // The returned map is read through the keys areInfosExtracted, isBacKeyNotCorrect,
            // FaceBitmaps, MrzString, Exception and ExceptionID.
            return nFCAPI.handleIntent(currentIntent, animatorNFC);
        }

        @Override
        public void onPostExecute(Map<String,Object> FinalResult) {
            // These traces only log; control still falls through to the branching below.
            if(FinalResult != null && FinalResult.get("Exception") != null && FinalResult.get("ExceptionID") != null){
                Trace.addTrace("info", "NFCBasedDocsAnalyzer-onPostExecute-1", "FinalResult", FinalResult.toString());
            }else if(FinalResult == null){
                Trace.addTrace("info", "NFCBasedDocsAnalyzer-onPostExecute-4", "FinalResult", "NULL");
            }

            try {
                // If areInfosExtracted or isBacKeyNotCorrect is absent, requireNonNull throws into
                // the outer catch. Only a trace follows, with no rescan, and in_progress stays
                // set.
                if (FinalResult != null && (Boolean) Objects.requireNonNull(FinalResult.get("areInfosExtracted"))) {
                    String savedFilePaths;
                    // The file name joins the GUID from SkyIDSettings (not this object's GUID
                    // field), the current time in milliseconds and "FaceFile". For example, GUID
                    // "abc" at 1700000000000 gives "abc__1700000000000__FaceFile".
                    savedFilePaths = ImageJUtils.SaveBitmapInAppDirectory(
                            (Bitmap) ((Map<?, ?>) Objects.requireNonNull(FinalResult.get("FaceBitmaps"))).get("FaceFile"),
                            SkyIDSettings.UserPrams.get("GUID") + "__" + System.currentTimeMillis() + "__" + "FaceFile",
                            95);
                    RequestedFiles.put("FaceFile", savedFilePaths);

                    try {
                        // MrzString must be valid JSON text. If it is not, the catch below clears
                        // the flag, shows a warning and rescans at once, while the saved face path
                        // stays in RequestedFiles.
                        JSONObject resJSON = new JSONObject((String) Objects.requireNonNull(FinalResult.get("MrzString")));
                        // Handler() binds to the main looper here and delivers the result 4000 ms
                        // later. in_progress stays set on this path, so tag intents arriving
                        // afterwards are ignored.
                        new Handler().postDelayed(() -> {
                            resultHandler.handleNFCResult(resJSON.toString(), RequestedFiles);
                        }, 4000);

                    } catch (Exception e) {
                        in_progress.set(false);
                        animatorNFC.startOnScanningAnimation();
                        SkyMessenger.communicateMessage(motherActivity, SkyIDSettings.getChannelMessage("053"), "warning", false, 1, SkyIDSettings.getChannelMessage("053"), 0);
                        Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-onPostExecute-2", e);
                        nFCAPI.startNFCScanning(document_number, birth_date, validity_date);
                    }

                } else if (FinalResult != null && (Boolean) Objects.requireNonNull(FinalResult.get("isBacKeyNotCorrect"))) {
                    // A key-rejection result leaves in_progress set while the dialog is open, so
                    // no new read begins until a button is pressed.
                    if (!is_dialog_opened) {
                        openDialogToVerifyData();
                    }
                } else {
                    // This covers a null result, or a result that was neither extracted nor a key
                    // rejection. in_progress stays set during the 5000 ms wait, so intents
                    // arriving meanwhile are dropped, and then scanning restarts with the same
                    // key.
                    new Handler().postDelayed(() -> {
                        in_progress.set(false);
                        animatorNFC.startOnScanningAnimation();
                        nFCAPI.startNFCScanning(document_number, birth_date, validity_date);
                    }, 5000);
                }
            } catch (Exception e) {
                Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-onPostExecute-3", e);
            }
        }
    }

    /**
     * Builds and shows a non-cancelable dialog prefilled with the current key. The user can edit
     * the document number and pick both dates, or open info panels for each field. Submit writes
     * the edits back and rescans.
     */
    public void openDialogToVerifyData(){
        Log.d("openDialogToVerifyData", "openDialogToVerifyData 1");
        // Set before any view work, so a failure in the steps below can leave it true unless one
        // of the catches resets it.
        is_dialog_opened = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(motherActivity);
        LayoutInflater inflater = motherActivity.getLayoutInflater();
        //Inflate the dialog with custom view
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_verify_nfc_key, null);
        EditText inputDocumentNumberEditText = dialogView.findViewById(R.id.input_document_number);
        EditText inputExpirationDate = dialogView.findViewById(R.id.input_expiration_date);
        EditText inputDateOfBirth = dialogView.findViewById(R.id.input_date_of_birth);
        Button dialog_verify_nfc_key_cancel = dialogView.findViewById(R.id.dialog_verify_nfc_key_cancel);
        Button dialog_verify_nfc_key_submit = dialogView.findViewById(R.id.dialog_verify_nfc_key_submit);

        GifImageView infoAnimation = dialogView.findViewById(R.id.info_animation);
        ImageView info_document_number = dialogView.findViewById(R.id.info_document_number);
        ImageView info_expiration_date = dialogView.findViewById(R.id.info_expiration_date);
        ImageView info_date_of_birth = dialogView.findViewById(R.id.info_date_of_birth);

        LinearLayout info_layout = dialogView.findViewById(R.id.info_layout);
        LinearLayout main_layout = dialogView.findViewById(R.id.main_layout);
        Button back_to_main_layout = dialogView.findViewById(R.id.back_to_main_layout);

        main_layout.setVisibility(View.VISIBLE);
        info_layout.setVisibility(View.GONE);

        // Placing the cursor at the end lets the user append to the prefilled number.
        inputDocumentNumberEditText.setText(document_number);
        // Move the cursor to the rightmost position
        inputDocumentNumberEditText.setSelection(document_number.length());

        Calendar current_calendar_expiration_date = Calendar.getInstance();
        Calendar current_calendar_date_of_birth = Calendar.getInstance();

        // When the service matches but no secondary color is configured, the info icons keep the
        // visibility set in the layout.
        if (SkyIDSettings.UserPrams.get("ServiceID").equalsIgnoreCase("0102mar")) {
            if (SkyIDSettings.ChannelSettings.get("main_colors_nfc_secondary_components") != null) {
                int color_nfc_main_secondary_components = Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_secondary_components"));
                info_document_number.setColorFilter(color_nfc_main_secondary_components);
                info_expiration_date.setColorFilter(color_nfc_main_secondary_components);
                info_date_of_birth.setColorFilter(color_nfc_main_secondary_components);
                info_document_number.setVisibility(View.VISIBLE);
                info_expiration_date.setVisibility(View.VISIBLE);
                info_date_of_birth.setVisibility(View.VISIBLE);
            }
        } else {
            info_document_number.setVisibility(View.GONE);
            info_expiration_date.setVisibility(View.GONE);
            info_date_of_birth.setVisibility(View.GONE);
        }

        if (SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_sentences") != null) {
            int color_nfc_main_sentences = Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_sentences"));
            inputDocumentNumberEditText.setTextColor(color_nfc_main_sentences);
            inputExpirationDate.setTextColor(color_nfc_main_sentences);
            inputDateOfBirth.setTextColor(color_nfc_main_sentences);
        }

        if (SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_components") != null) {
            int color_nfc_main_components = Color.parseColor(SkyIDSettings.ChannelSettings.get("main_colors_nfc_main_components"));
            dialog_verify_nfc_key_submit.setBackgroundTintList(ColorStateList.valueOf(color_nfc_main_components));
            back_to_main_layout.setBackgroundTintList(ColorStateList.valueOf(color_nfc_main_components));
            dialog_verify_nfc_key_cancel.setTextColor(color_nfc_main_components);
        }

        try {
            // Converts the stored yyMMdd key back for display, e.g. "900315" becomes 15-03-1990.
            // If parsing fails, both calendars keep today's date and the date inputs keep their
            // layout text.
            current_calendar_date_of_birth.setTime(Objects.requireNonNull(new SimpleDateFormat("yyMMdd", new Locale("fr", "MA")).parse(birth_date)));
            current_calendar_expiration_date.setTime(Objects.requireNonNull(new SimpleDateFormat("yyMMdd", new Locale("fr", "MA")).parse(validity_date)));
            inputExpirationDate.setText(new SimpleDateFormat("dd-MM-yyyy", new Locale("fr", "MA")).format(current_calendar_expiration_date.getTime()));
            inputDateOfBirth.setText(new SimpleDateFormat("dd-MM-yyyy", new Locale("fr", "MA")).format(current_calendar_date_of_birth.getTime()));
        }catch(Exception e){
            try {
                Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-openDialogToVerifyData-1", e);
                e.printStackTrace();
            }catch(Exception e2){
                Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-openDialogToVerifyData-5", e2);
                is_dialog_opened = false;
                return;
            }
        }

        try {

            try {
                // The picker writes into this same Calendar, and the submit handler reads it
                // through finalCurrent_calendar. A picked date is therefore what gets submitted,
                // even though the edit text is only its display.
                Calendar finalCurrent_calendar_expiration_date = current_calendar_expiration_date;
                inputExpirationDate.setOnClickListener(v -> {
                    inputDocumentNumberEditText.clearFocus();
                    DatePickerDialog datePickerDialog;
                    datePickerDialog = new DatePickerDialog(motherActivity, R.style.SkyIDDatePickerDialogTheme, (view, year, monthOfYear, dayOfMonth) -> {
                        // DatePickerDialog reports zero-based months, which match Calendar.set
                        // directly.
                        finalCurrent_calendar_expiration_date.set(year, monthOfYear, dayOfMonth);
                        inputExpirationDate.setText(new SimpleDateFormat("dd-MM-yyyy", new Locale("fr", "MA")).format(finalCurrent_calendar_expiration_date.getTime()));
                    }, finalCurrent_calendar_expiration_date.get(Calendar.YEAR), finalCurrent_calendar_expiration_date.get(Calendar.MONTH), finalCurrent_calendar_expiration_date.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog.show();
                });
            }catch(Exception ignore){

            }
            try {
                Calendar finalCurrent_calendar_date_of_birth = current_calendar_date_of_birth;
                inputDateOfBirth.setOnClickListener(v -> {
                    inputDocumentNumberEditText.clearFocus();
                    DatePickerDialog datePickerDialog;
                    datePickerDialog = new DatePickerDialog(motherActivity, R.style.SkyIDDatePickerDialogTheme, (view, year, monthOfYear, dayOfMonth) -> {
                        finalCurrent_calendar_date_of_birth.set(year, monthOfYear, dayOfMonth);
                        inputDateOfBirth.setText(new SimpleDateFormat("dd-MM-yyyy", new Locale("fr", "MA")).format(finalCurrent_calendar_date_of_birth.getTime()));
                    }, finalCurrent_calendar_date_of_birth.get(Calendar.YEAR), finalCurrent_calendar_date_of_birth.get(Calendar.MONTH), finalCurrent_calendar_date_of_birth.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog.show();
                });
            }catch(Exception ignore){

            }

            // Returns from an info panel to the input form.
            back_to_main_layout.setOnClickListener(view -> {
                main_layout.setVisibility(View.VISIBLE);
                info_layout.setVisibility(View.GONE);
            });

            // Each info icon loads a different animation into the shared info panel and hides the
            // form.
            info_document_number.setOnClickListener(view -> {
                infoAnimation.setImageResource(R.drawable.nfc_anim_champ_01);
                info_layout.setVisibility(View.VISIBLE);
                main_layout.setVisibility(View.GONE);
            });

            info_expiration_date.setOnClickListener(view -> {
                infoAnimation.setImageResource(R.drawable.nfc_anim_champ_03);
                info_layout.setVisibility(View.VISIBLE);
                main_layout.setVisibility(View.GONE);
            });

            info_date_of_birth.setOnClickListener(view -> {
                infoAnimation.setImageResource(R.drawable.nfc_anim_champ_02);
                info_layout.setVisibility(View.VISIBLE);
                main_layout.setVisibility(View.GONE);
            });

            // Same object as current_calendar_expiration_date, captured for the submit handler.
            Calendar finalCurrent_calendar = current_calendar_expiration_date;
            alertDialogBuilder.setView(dialogView);
            AlertDialog verifyNFCKeyDialog = alertDialogBuilder.create();
            // Cancel and submit are the only ways to close the dialog. Both clear is_dialog_opened
            // and in_progress before rescanning.
            verifyNFCKeyDialog.setCancelable(false);
            verifyNFCKeyDialog.setCanceledOnTouchOutside(false);
            // Rescans with the unchanged key. The flags are cleared before startNFCScanning so the
            // next tag intent is accepted.
            dialog_verify_nfc_key_cancel.setOnClickListener(v -> {
                is_dialog_opened = false;
                in_progress.set(false);
                startNFCScanning();
                verifyNFCKeyDialog.dismiss();
            });
            dialog_verify_nfc_key_submit.setOnClickListener(v -> {
                try {
                    // The dates are written back as dd-MM-yyyy because startNFCScanning re-derives
                    // the key from dataJSON. "15-03-1990" has eight digits, so it parses as
                    // ddMMyyyy and yields the same "900315" set on the next line.
                    dataJSON.put("validity_date", new SimpleDateFormat("dd-MM-yyyy", new Locale("fr", "MA")).format(finalCurrent_calendar.getTime()));
                    validity_date = new SimpleDateFormat("yyMMdd", new Locale("fr", "MA")).format(finalCurrent_calendar.getTime());
                } catch (Exception e) {
                    Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-openDialogToVerifyData-2", e);
                }
                try {
                    dataJSON.put("birth_date", new SimpleDateFormat("dd-MM-yyyy", new Locale("fr", "MA")).format(current_calendar_date_of_birth.getTime()));
                    birth_date = new SimpleDateFormat("yyMMdd", new Locale("fr", "MA")).format(current_calendar_date_of_birth.getTime());
                } catch (Exception e) {
                    Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-openDialogToVerifyData-3", e);
                }
                try {
                    // Whitespace is trimmed so that stray spaces do not enter the chip key.
                    document_number = inputDocumentNumberEditText.getText().toString().trim();
                    dataJSON.put("document_number", document_number);
                } catch (Exception e) {
                    Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-openDialogToVerifyData-4", e);
                }
                is_dialog_opened = false;
                in_progress.set(false);
                startNFCScanning();
                verifyNFCKeyDialog.dismiss();
            });

            // Set the width and height of the dialog
            verifyNFCKeyDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            verifyNFCKeyDialog.show();

            SkyMessenger.communicateMessage(motherActivity, "#", "warning", true, 1, SkyIDSettings.getChannelMessage("055"), 0);

        }catch(Exception e){
            Trace.addExceptionTrace("Exception", "NFCBasedDocsAnalyzer-openDialogToVerifyData-5", e);
            is_dialog_opened = false;
        }

    }



    /**
     * Receives the MRZ JSON text and the map of saved file paths. It is called on the main thread
     * 4000 ms after a successful read.
     */
    public interface ResultHandler {
        void handleNFCResult(String MrzResult, Map<String,String> RequestedFiles);
    }
}
