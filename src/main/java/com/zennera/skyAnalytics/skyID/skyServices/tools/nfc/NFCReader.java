/*
 * Reads an ICAO-style chip over IsoDep with JMRTD and packs the results into a map. readNFCTag
 * gains access through PACE, unauthenticated access or BAC. It then reads DG1 (MRZ), the optional
 * DG11 and DG2 (face), reporting each stage to an AnimatorNFC. getImage and decodeImage turn the
 * first face image into a Bitmap. getCountryNameByIso3Code uses the locale map built in the
 * constructor to turn alpha-3 country codes into French names. readNFCTag stores the activity that
 * getImage relies on, so it must run first.
 */
package com.zennera.skyAnalytics.skyID.skyServices.tools.nfc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyHMI.ux.AnimatorNFC;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.AbstractImageInfo;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jnbis.WsqDecoder;
import org.json.JSONObject;

class NFCReader {
    /**
     * Keys are ISO 3166 alpha-3 codes and values are French-language locales for that country, for
     * example "FRA" mapping to fr_FR.
     */
    Map<String, Locale> localesMap;
    private Activity motherActivity;
    AnimatorNFC animatorNFC;

    public NFCReader(AnimatorNFC animatorNFC) {
        this.animatorNFC = animatorNFC;
        final String[] COUNTRIES = Locale.getISOCountries();
        localesMap = new HashMap<>(COUNTRIES.length);
        // Built anew for every reader from each two-letter country code the JVM knows, re-keyed by
        // its three-letter form.
        for (String country : COUNTRIES) {
            Locale locale = new Locale("fr", country);
            localesMap.put(locale.getISO3Country(), locale);
        }
    }

    public Map<String, Object> readNFCTag(IsoDep isoDep, BACKeySpec bacKey, Activity activity) {
        this.motherActivity = activity;
        List<String> exceptions = new ArrayList<String>();
        Map<String, Bitmap> faceBitmapsMap = new HashMap<>();
        Map<String, Object> mrzMaps = new HashMap<>();
        // Both flags start in the failure state and are flipped only as access and extraction
        // succeed, so any early return reports failure.
        mrzMaps.put("areInfosExtracted", false);
        mrzMaps.put("isBacKeyNotCorrect", true);
        try {
            // Set Timeout
            isoDep.setTimeout(60000);
            // The key is recorded as document number, birth date and expiry joined by "@", showing
            // the caller which key was tried.
            mrzMaps.put("BacKey", bacKey.getDocumentNumber() + "@" + bacKey.getDateOfBirth() + "@" + bacKey.getDateOfExpiry());
        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "readNFCTag-01", e);
            e.printStackTrace();
        }
        PassportService passportService = null;
        try {
            try {
                CardService service = CardService.getInstance(isoDep);
                service.open();
                passportService = new PassportService(service, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
                passportService.open();
            } catch (Exception e) {
                Trace.addExceptionTrace("Exception", "readNFCTag-CardService-02", e);
                e.printStackTrace();
            }
            boolean isPACE = false;
            try {
                // If EF.CardAccess cannot be read or parsed, control lands in the catch below with
                // isPACE still false, which leads to the fallback.
                CardAccessFile cardAccessFile = new CardAccessFile(passportService.getInputStream(PassportService.EF_CARD_ACCESS));
                Collection<SecurityInfo> securityInfoCollection = cardAccessFile.getSecurityInfos();
                Log.d("PACEProtocol", "  securityInfoCollection  :: " + securityInfoCollection);
                // PACE runs once for each PACEInfo listed, with the same key. If a later one
                // throws, isPACE keeps whatever an earlier success set.
                for (SecurityInfo securityInfo : securityInfoCollection) {
                    if (securityInfo instanceof PACEInfo) {
                        PACEInfo paceInfo = (PACEInfo) securityInfo;
                        Log.d("PACEProtocol", " paceInfo   :: " + paceInfo);
                        passportService.doPACE(bacKey, paceInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(paceInfo.getParameterId()), null);
                        // The true argument tells JMRTD that the applet is being selected after
                        // PACE.
                        passportService.sendSelectApplet(true);
                        isPACE = true;
                    }
                }
            } catch (Exception e) {
                Trace.addExceptionTrace("Exception", "readNFCTag-PACE-03", e);
                e.printStackTrace();
            }
            // In the fallback, the applet is selected without PACE and EF.COM is read. If the chip
            // serves it, no authentication is done. doBAC with the same key runs only when that
            // read fails. From here on, isPACE means that access was gained by any route.
            if (!isPACE) {
                try {
                    passportService.sendSelectApplet(isPACE);
                    passportService.getInputStream(PassportService.EF_COM).read();
                    isPACE = true;
                } catch (Exception e) {
                    Trace.addExceptionTrace("Exception", "readNFCTag-doBAC-04", e);
                    e.printStackTrace();
                    try {
                        passportService.doBAC(bacKey);
                        isPACE = true;
                    } catch (Exception ee) {
                        Trace.addExceptionTrace("Exception", "readNFCTag-doBAC-05", ee);
                        ee.printStackTrace();
                    }
                }
            }
            // None of PACE, open access or BAC worked. The failure is posted to the UI after 2000
            // ms on the main looper, and the map is returned with areInfosExtracted false.
            if (!isPACE) {
                mrzMaps.put("isBacKeyNotCorrect", true);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    motherActivity.runOnUiThread(() -> {
                        animatorNFC.updateOnReadingAnimation("064", 0);
                    });
                }, 2000);
                return mrzMaps;
            } else {
                mrzMaps.put("isBacKeyNotCorrect", false);
                // Each later stage calls updateOnReadingAnimation with a stage code, passing 1 on
                // success paths and 0 on failure paths.
                animatorNFC.updateOnReadingAnimation("064", 1);
                // Extracting MRZ Infos
                try {
                    JSONObject jsonObject = new JSONObject();
                    // DG1 gates the rest: if it cannot be read, the outer catch marks "065" failed
                    // and returns without trying DG2.
                    DG1File dg1 = new DG1File(passportService.getInputStream(PassportService.EF_DG1));
                    MRZInfo mrzInfo = dg1.getMRZInfo();
                    mrzMaps.put("mrzInfo", mrzInfo);
                    try {
                        // MRZ names use "<" as filler, so "JEAN<PAUL" becomes "JEAN PAUL". The
                        // secondary identifier holds the given names and the primary identifier
                        // the surname.
                        jsonObject.put("first_name", mrzInfo.getSecondaryIdentifier().replace("<", " ").trim());
                        jsonObject.put("last_name", mrzInfo.getPrimaryIdentifier().replace("<", " ").trim());
                        jsonObject.put("sex", mrzInfo.getGender().toString());
                        jsonObject.put("cin_id", mrzInfo.getPersonalNumber());
                        jsonObject.put("issuing_country_code", mrzInfo.getIssuingState().toUpperCase());
                        // When a lookup fails, getCountryNameByIso3Code falls back to the raw
                        // code, so these fields may hold a code rather than a name.
                        jsonObject.put("issuing_country", getCountryNameByIso3Code(mrzInfo.getIssuingState().toUpperCase()));
                        jsonObject.put("nationality", getCountryNameByIso3Code(mrzInfo.getNationality().toUpperCase()));
                        jsonObject.put("nationality_code", mrzInfo.getNationality().toUpperCase());
                        jsonObject.put("document_number", mrzInfo.getDocumentNumber());
                        // MRZ dates are yyMMdd. SimpleDateFormat places the two-digit year in a
                        // window around the current date, and the result is rewritten as
                        // dd-MM-yyyy. Any exception in this block skips the fields after it but
                        // keeps those already put.
                        jsonObject.put("birth_date", new SimpleDateFormat("dd-MM-yyyy", new Locale("fr", "MA")).format(Objects.requireNonNull(new SimpleDateFormat("yyMMdd", Locale.US).parse(mrzInfo.getDateOfBirth()))));
                        jsonObject.put("validity_date", new SimpleDateFormat("dd-MM-yyyy", new Locale("fr", "MA")).format(Objects.requireNonNull(new SimpleDateFormat("yyMMdd", Locale.US).parse(mrzInfo.getDateOfExpiry()))));

                    } catch (Exception e) {
                        Trace.addExceptionTrace("Exception", "readNFCTag-MRZInfo-06", e);
                        e.printStackTrace();
                    }
                    // Extracting DG11 Infos
                    try {
                        // A DG11 read failure is caught below. It leaves the MRZ fields in place,
                        // and extraction continues to DG2.
                        DG11File file = new DG11File(passportService.getInputStream(PassportService.EF_DG11));
                        if (file.getLength() > 0) {
                            // Each field is written only when present. If one getter throws, the
                            // later fields are skipped but the earlier ones stay.
                            try {
                                if (file.getCustodyInformation() != null)
                                    jsonObject.put("CustodyInformation", file.getCustodyInformation());
                                if (file.getNameOfHolder() != null)
                                    jsonObject.put("NameOfHolder", file.getNameOfHolder().replace("<", " ").trim());
                                if (file.getFullDateOfBirth() != null)
                                    jsonObject.put("FullDateOfBirth", file.getFullDateOfBirth());
                                if (file.getOtherNames() != null)
                                    jsonObject.put("OtherNames", file.getOtherNames());
                                if (file.getOtherValidTDNumbers() != null)
                                    jsonObject.put("OtherValidTDNumbers", file.getOtherValidTDNumbers());
                                if (file.getPermanentAddress() != null)
                                    jsonObject.put("address", file.getPermanentAddress().toString().replace("[", " ").replace("]", " ").trim());
                                if (file.getPlaceOfBirth() != null)
                                    jsonObject.put("birth_place", file.getPlaceOfBirth().toString().replace("[", " ").replace("]", " ").trim());
                                if (file.getPersonalNumber() != null)
                                    jsonObject.put("PersonalNumber", file.getPersonalNumber());
                                if (file.getPersonalSummary() != null)
                                    jsonObject.put("PersonalSummary", file.getPersonalSummary());
                                if (file.getProfession() != null)
                                    jsonObject.put("Profession", file.getProfession());
                                if (file.getProofOfCitizenship() != null)
                                    jsonObject.put("ProofOfCitizenship", file.getProofOfCitizenship());
                                if (file.getTagPresenceList() != null)
                                    jsonObject.put("TagPresenceList", file.getTagPresenceList());
                                if (file.getTelephone() != null)
                                    jsonObject.put("Telephone", file.getTelephone());
                                if (file.getTitle() != null)
                                    jsonObject.put("Title", file.getTitle());
                                jsonObject.put("Tag", file.getTag());
                            } catch (Exception e) {
                                Trace.addExceptionTrace("Exception", "readNFCTag-DG11File-07", e);
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        Trace.addExceptionTrace("Exception", "readNFCTag-DG11File-08", e);
                        e.printStackTrace();
                    }
                    mrzMaps.put("mrzInfo", mrzInfo);
                    // MrzString is the JSON text of every field collected above, while mrzInfo
                    // keeps the parsed DG1 object.
                    mrzMaps.put("MrzString", jsonObject.toString());
                    Log.w("NFCAnalyzerNFCAnalyzer", jsonObject.toString());
                    animatorNFC.updateOnReadingAnimation("065", 1);
                } catch (Exception e) {
                    animatorNFC.updateOnReadingAnimation("065", 0);
                    Trace.addExceptionTrace("Exception", "readNFCTag-MRZInfo-06-07-08", e);
                    e.printStackTrace();
                    return mrzMaps;
                }
                // Extracting DG2 Infos
                try {
                    DG2File dG2File = new DG2File(passportService.getInputStream(PassportService.EF_DG2));
                    List<FaceImageInfo> faceImageInfoList = new ArrayList<>();
                    // Face images from every FaceInfo are gathered, but only the first becomes the
                    // "FaceFile" bitmap. With none, FaceBitmaps is stored as an empty map.
                    for (FaceInfo faceInfo : dG2File.getFaceInfos()) {
                        faceImageInfoList.addAll(faceInfo.getFaceImageInfos());
                    }
                    if (!faceImageInfoList.isEmpty()) {
                        faceBitmapsMap.put("FaceFile", getImage(faceImageInfoList.iterator().next()));
                    }
                    mrzMaps.put("FaceBitmaps", faceBitmapsMap);
                } catch (Exception e) {
                    // These logs record whether the DG2 failure coincided with a lost tag or a
                    // closed service.
                    Log.d("NFCReader", "TagLostException1 : " + isoDep.isConnected());
                    Log.d("NFCReader", "TagLostException2 : " + passportService.isOpen());
                    Log.d("NFCReader", "TagLostException3 : " + passportService.isConnectionLost(e));
                    animatorNFC.updateOnReadingAnimation("066", 0);
                    Trace.addExceptionTrace("Exception", "readNFCTag-DG2File-08", e);
                    e.printStackTrace();
                    // Returning here keeps the MRZ data already in the map but leaves
                    // areInfosExtracted false.
                    return mrzMaps;
                }
                animatorNFC.updateOnReadingAnimation("066", 1);
                animatorNFC.updateOnReadingAnimation("067", 1);
                // This point is reached only after DG1 and DG2 both succeeded.
                mrzMaps.put("areInfosExtracted", true);
            }
        } catch (Exception e) {
            Trace.addExceptionTrace("Exception", "readNFCTag-09", e);
            e.printStackTrace();
        }
        mrzMaps.put("Exceptions", exceptions);
        return mrzMaps;
    }

    /**
     * Reads exactly getImageLength bytes into memory. readFully throws EOFException if the stream
     * ends early, and readNFCTag treats that as a DG2 failure.
     */
    public Bitmap getImage(AbstractImageInfo abstractImageInfo) throws IOException {
        int imageLength = abstractImageInfo.getImageLength();
        DataInputStream dataInputStream = new DataInputStream(abstractImageInfo.getImageInputStream());
        byte[] buffer = new byte[imageLength];
        dataInputStream.readFully(buffer, 0, imageLength);
        InputStream input = new ByteArrayInputStream(buffer, 0, imageLength);
        return decodeImage(motherActivity, abstractImageInfo.getMimeType(), input);
    }

    private Bitmap decodeImage(Context context, String mimeType, InputStream inputStream) throws IOException {

        // Because these types return null, the "FaceFile" entry can be null even when the chip
        // holds a face image.
        if (mimeType.equalsIgnoreCase("image/jp2") || mimeType.equalsIgnoreCase("image/jpeg2000")) {
            // JPEG 2000 images are not decoded
            return null;
        } else if (mimeType.equalsIgnoreCase("image/x-wsq")) {
            // WSQ is a grayscale format decoded by jnbis, and each gray byte becomes an opaque
            // ARGB pixel with equal red, green and blue.
            WsqDecoder wsqDecoder = new WsqDecoder();
            org.jnbis.Bitmap wsqImage = wsqDecoder.decode(inputStream);
            int[] rgbData = new int[wsqImage.getPixels().length];
            byte[] grayData = wsqImage.getPixels();
            /* Convert Gray levels to RGB levels */
            for (int i = 0; i < grayData.length; i++) {
                // Masking with 0xFF undoes sign extension: byte -128 becomes 128, which gives the
                // pixel 0xFF808080.
                int val = grayData[i] & 0xFF;
                rgbData[i] = 0xFF000000 | ((val << 16) & 0xFF0000) |
                        ((val << 8) & 0xFF00) | (val & 0xFF);
            }
            // The stride equals the width because rgbData holds the rows back to back.
            return Bitmap.createBitmap(rgbData, 0, wsqImage.getWidth(), wsqImage.getWidth(),
                    wsqImage.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // Other types, such as JPEG, go to BitmapFactory, which returns null when it cannot
            // decode the stream.
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    /**
     * For example, "FRA" finds fr_FR and returns "FRANCE". An unknown code makes requireNonNull
     * throw, which is caught and logged, and the code is returned unchanged.
     */
    private String getCountryNameByIso3Code(String code) {
        try {
            return Objects.requireNonNull(localesMap.get(code.toUpperCase())).getDisplayCountry(new Locale("fr", "MA")).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("getCountryNameByIso3", "code : " + code);
        }
        return code;
    }
}
