/*
 * Keeps the SDK's configuration in static string maps that a static block seeds with model asset
 * paths, default endpoints, pinned certificates and messages in three languages.
 * synchronizeSettings parses a parameters response into these maps. It flattens the nested
 * products, services, checks and message groups into composite string keys, then persists the
 * Global, Channel and Services maps through synchronizePrefsSettings, and loadSettingsFromPrefs
 * reads them back. The lookup methods rebuild the same keys from UserPrams (ProductID, ServiceID,
 * Language) to answer activation checks, endpoint URLs, messages and per-service configs, and fall
 * back to built-in defaults when a key or its JSON is missing. All state is static and shared, so
 * UserPrams must be filled and a sync or prefs load must have run before the service-level lookups
 * can find anything.
 */
package com.zennera.skyAnalytics.skyID.skySettings;

import android.app.Activity;

import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;
import com.zennera.skyAnalytics.skyID.skyNet.NetworkSettings;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the maps hold only strings, so numbers and booleans are stored as
 * text such as "true" or "0" and compared as text by callers.
 */
public abstract class SkyIDSettings {

    /**
     * Maps "ResponseCode-<code>" keys to the text shown for a network response code.
     */
    public static Map<String, String> NetworksSettings = new HashMap<>();
    /**
     * Channel-wide values: messages keyed hmi_<language>_id_<id>, colors keyed main_colors_*,
     * defaultLanguage and the filtered active_products list; the message lookups read
     * defaultLanguage from here, not from GlobalSettings.
     */
    public static Map<String, String> ChannelSettings = new HashMap<>();
    /**
     * Filled by synchronizeSettings with keys built as product_<p>_...,
     * product_<p>_service_<s>_... and product_<p>_check_<c>_...; the lookup methods rebuild these
     * exact strings, so both sides must change together.
     */
    public static Map<String, String> ServicesSettings = new HashMap<>();
    /**
     * Holds product_<p>_service_settings_<key> entries written by setSettings;
     * synchronizePrefsSettings does not save this map, so it lasts only for the process.
     */
    public static Map<String, String> TempSettings = new HashMap<>();
    /**
     * Endpoints, upgrade flags, the raw TempConfigs JSON text and certificate@<host> entries; it
     * is persisted, and values loaded from prefs replace the defaults set in the static block.
     */
    public static Map<String, String> GlobalSettings = new HashMap<>();
    /**
     * Model device and asset entries plus ALLOWED_ENGINES; synchronizePrefsSettings does not save
     * this map, so only the static defaults and a synchronizeSettings override apply.
     */
    public static Map<String, String> CoreSettings = new HashMap<>();
    /**
     * Read for ProductID, ServiceID and Language by every lookup that builds a key;
     * checkServiceActiveness may rewrite ServiceID, and any later key built from it changes with
     * it.
     */
    public static Map<String, String> UserPrams = new HashMap<>();

    public static boolean SHOULD_I_ALWAYS_CHECK_UPDATES = true;
    public static boolean CAN_I_UPDATE_SKYID_CORE = true;


    /**
     * All overridden params
     */
    public static String serverRootUrl = "";
    public static JSONObject callbackOverride = new JSONObject();
    /**
     * Set by synchronizeSettings only while ProductID is "03" and ServiceID is one of the two
     * accepted IDs; it is then "" when TimeOutSteps is missing, and it keeps its earlier value
     * when that branch fails.
     */
    public static String timeOutSteps = "";
    /**
     * Filled, together with patternUrl, from the CallbackOverride object of serviceConfigs; both
     * become "" when that object is absent.
     */
    public static String newUrl = "";
    public static String patternUrl = "";


    /**
     * Null until the first getAPI_URLForBilling call and fixed after that, so a billing_url that
     * arrives later in GlobalSettings is not used for the rest of the process.
     */
    private static String cachedBillingUrl = null;

    // Tracking that billing data has been sent during current SDK lifecycle
    private static boolean isBillingDataSent = false;

    public static String shouldISendBilling = "";
    public static String shouldISendTraces = "";
    public static String shouldISendUpgrade = "";


    static {

        // Each model group pairs a ...Device entry with one or more asset paths under models/;
        // consumers look them up by these exact key names.
        CoreSettings.put("FakeVsGenuineMobileNetDevice", "XNNPACK");
        CoreSettings.put("FakeVsGenuineMobileNetLabels", "models/FakeVsGenuine/labels_binary.txt");
        CoreSettings.put("FakeVsGenuineMobileNetModel", "models/FakeVsGenuine/MobileNetV2@epoch-07_loss-0.3476_val_loss-0.3553_accuracy-1.0000_val_accuracy-0.9908.Optimized.zennera");

        CoreSettings.put("SignatureDetectorDevice", "XNNPACK");
        CoreSettings.put("SignatureDetectorModel", "models/SignatureDetectionModel/signature_detection_model_v1@03-01-2022.zennera");
        CoreSettings.put("SignatureDetectorPreprocessorModel","models/SignatureDetectionModel/signature_detection_preprocess_model@19-01-2022.zennera");


        CoreSettings.put("RecapturedImageDetectorDevice", "XNNPACK");
        CoreSettings.put("RecapturedImagePreprocessorModel", "models/RecapturedImageDetection/recaptured_image_detection_preprocess_model@10-01-2022.zennera");
        CoreSettings.put("RecapturedImagePredictorModel", "models/RecapturedImageDetection/recaptured_image_detection_basic_model@09-01-2022@tf2.x.zennera");

        CoreSettings.put("ChequeDetectorDevice", "XNNPACK");
        CoreSettings.put("ChequeDetectorModel", "models/ChequeDetector/cheque_detector_fp16@21-03-2023.zennera");

        CoreSettings.put("ArabicLettersRecognizerDevice", "XNNPACK");
        CoreSettings.put("ArabicLettersRecognizerModel", "models/arabic/arabicocrCNNAUGLASTfloat32_01_01_2023.zennera");



        // Default comma list; it is replaced only when channel_params carries ALLOWED_ENGINES.
        CoreSettings.put("ALLOWED_ENGINES", "01,02");

        // Flags are stored as the strings "true" and "false", so readers must compare text, not
        // booleans.
        GlobalSettings.put("FirstRun", "true");

        GlobalSettings.put("areConfigsSent", "false");

        // Thirteen-digit zero placeholder that stays until synchronizeSettings stores the
        // response's timestamp.
        GlobalSettings.put("TimeStampOfLastUpdate", "0000000000000");

        // Built-in values saved with the rest of GlobalSettings; when the prefs hold saved values,
        // loadSettingsFromPrefs replaces these defaults with them.
        GlobalSettings.put("SkyIDCoreVersion", "1987");
        GlobalSettings.put("SkyIDCoreHashValue", "");
        GlobalSettings.put("SkyIDSDKVersion", "1811");
        GlobalSettings.put("SkyIDeKYCVersion", "1063");
        GlobalSettings.put("SkyIDlibVersion", "1001");

        // Default endpoints; synchronizeSettings replaces get_parameters_url from channel_params
        // and replaces billing_url when the response has one, and setSettings can also replace
        // get_parameters_url.
        GlobalSettings.put("get_parameters_url", "https://saas.vendor-cloud.example:7007/get_parameters");
        GlobalSettings.put("billing_url", "https://saas.vendor-cloud.example:7015/skyid_sdk_trans");


        // voiceMsgsStatus is replaced from the TempConfigs JSON when that JSON has the key;
        // message lookups do not read this defaultLanguage but the one in ChannelSettings.
        GlobalSettings.put("defaultLanguage", "eng");
        GlobalSettings.put("voiceMsgsStatus", "1");


        /***************************************************************************************************************************************
         *                                                      KEYS PINNING OF KNOWN CERTIFICATES                                                   *
         ***************************************************************************************************************************************/
        String certkey_0 = "-----BEGIN CERTIFICATE-----\n" +
                "MIIGyzCCBbOgAwIBAgIQcKzzcYaKjlvD3EDrToPvhTANBgkqhkiG9w0BAQsFADCB\n" +
                "ujELMAkGA1UEBhMCVVMxFjAUBgNVBAoTDUVudHJ1c3QsIEluYy4xKDAmBgNVBAsT\n" +
                "H1NlZSB3d3cuZW50cnVzdC5uZXQvbGVnYWwtdGVybXMxOTA3BgNVBAsTMChjKSAy\n" +
                "MDEyIEVudHJ1c3QsIEluYy4gLSBmb3IgYXV0aG9yaXplZCB1c2Ugb25seTEuMCwG\n" +
                "A1UEAxMlRW50cnVzdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSAtIEwxSzAeFw0y\n" +
                "MzAyMjExMTQ4MjdaFw0yNDAyMjExMTQ4MjdaMGExCzAJBgNVBAYTAk1BMQ4wDAYD\n" +
                "VQQHEwVSYWJhdDEkMCIGA1UEChMbQ3JlZGl0IEFncmljb2xlIER1IE1hcm9jIFNB\n" +
                "MRwwGgYDVQQDDBMqLmNyZWRpdGFncmljb2xlLm1hMIIBIjANBgkqhkiG9w0BAQEF\n" +
                "AAOCAQ8AMIIBCgKCAQEAx33xq9yL+vUUbeoRQFu/jG6nLYxq7lBeMUgWIKxuqn4B\n" +
                "t3cvoI2vKIDASEJUp81xIAOhSCLDe3JszzenMXOtVIaJV54JvZc3RqEZ5oes1zjz\n" +
                "LvrMinpATGV5usMy57MjX7G28dbOlDqIIuStbH42HKYjrnn+lmi1appJdRab+V6Z\n" +
                "UnnvtQ5+Ujp67GJMd+y50cApZdwPl5IS3RFwJ8G4oelRDQ0hfROyybDcKdk616zn\n" +
                "TRF4u9DiFUhHUL8g+/1Eoau6sH+5mwZ3f2BKTATok5DKM9k8AhBsVbLJ/vQ/9xor\n" +
                "p5dykB9XyvKtu9mJAjm+k5TgzZikLYzRnqtS7V/DmwIDAQABo4IDIzCCAx8wDAYD\n" +
                "VR0TAQH/BAIwADAdBgNVHQ4EFgQUBaIe596w+n7ipphwuvvPcouYcoYwHwYDVR0j\n" +
                "BBgwFoAUgqJwdN28Uz/Pe9T3zX+nYMYKTL8waAYIKwYBBQUHAQEEXDBaMCMGCCsG\n" +
                "AQUFBzABhhdodHRwOi8vb2NzcC5lbnRydXN0Lm5ldDAzBggrBgEFBQcwAoYnaHR0\n" +
                "cDovL2FpYS5lbnRydXN0Lm5ldC9sMWstY2hhaW4yNTYuY2VyMDMGA1UdHwQsMCow\n" +
                "KKAmoCSGImh0dHA6Ly9jcmwuZW50cnVzdC5uZXQvbGV2ZWwxay5jcmwwMQYDVR0R\n" +
                "BCowKIITKi5jcmVkaXRhZ3JpY29sZS5tYYIRY3JlZGl0YWdyaWNvbGUubWEwDgYD\n" +
                "VR0PAQH/BAQDAgWgMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjBMBgNV\n" +
                "HSAERTBDMDcGCmCGSAGG+mwKAQUwKTAnBggrBgEFBQcCARYbaHR0cHM6Ly93d3cu\n" +
                "ZW50cnVzdC5uZXQvcnBhMAgGBmeBDAECAjCCAX4GCisGAQQB1nkCBAIEggFuBIIB\n" +
                "agFoAHYAVYHUwhaQNgFK6gubVzxT8MDkOHhwJQgXL6OqHQcT0wwAAAGGc826kQAA\n" +
                "BAMARzBFAiEApCjP0GkUr6r/b+sddDXoVHCYNRtO/wd/xzDI79D+cBQCIAb+JfgW\n" +
                "hn1B6y3J/JB+xB46cyzG8FCdhp6chK6y9Qm2AHcAc9meiRtMlnigIH1HneayxhzQ\n" +
                "UV5xGSqMa4AQesF3crUAAAGGc826lAAABAMASDBGAiEAjqb+JbaOTCzN/7YjY5se\n" +
                "Sp6kSh/2SWGgDHxRIq/lsPgCIQDFdbc6z3KZ7A1OTHOo6pSw8ZVROh/CQtOZUrWY\n" +
                "XUfYYQB1AHb/iD8KtvuVUcJhzPWHujS0pM27KdxoQgqf5mdMWjp0AAABhnPNu5QA\n" +
                "AAQDAEYwRAIgZTQdG12VHgI9ZYIIV5FzP3JHWMPEavV8fP3sU3ET7v0CIE0ju3LG\n" +
                "6s9BEqCoJfJqvAovZBI7w9QBmMM+aH5FzBj8MA0GCSqGSIb3DQEBCwUAA4IBAQCf\n" +
                "vJ0ZZw7HZTlHQ+PmnFZEVQxwx5oXNcLNw6q5mVqDxB9hpsV1sbQAjwMfbhTTO/3q\n" +
                "7uFqUUB0FEOhjtvdalP+Solres34NL4v4nmx5D0R+RbskrjHZ+SAZ7lQwuA8d/Gy\n" +
                "RE/GnOkcxQmangZYFIex1b1t18akFIRpKPQeFLi54AUxNIfK+9l7zlad1Pw16xOT\n" +
                "UsDy9AGiXhOImjP7iPw3N/X1JJsO0wgkRUuBx0d/FIGw6IcPpOntq6u+VFyWykU2\n" +
                "USc3I3d2SLhAcr/NkXztLU9tcrtT0ICev7b1NOTZsTRLwe6iH3lnkuzO5/7FtYub\n" +
                "8trnVQEKAamdnkxNvYEN\n" +
                "-----END CERTIFICATE-----";
        GlobalSettings.put("certificate@skyid.creditagricole.ma", certkey_0);
        GlobalSettings.put("certificate@mobile.skyidentification.com", NetworkSettings.SkyID_MobileCloud_Certificate);
        GlobalSettings.put("certificate@demo.skyidentification.com", NetworkSettings.SkyID_DemoCloud_Certificate);

        // Here the host is a numeric address; URI.getHost returns it as written, so a URL that
        // uses that address finds this entry.
        GlobalSettings.put("certificate@35.246.23.170", NetworkSettings.SkyID_Cloud_Certificate);
        GlobalSettings.put("certificate@saas.ms.sup1.idc.skyidentification.com", NetworkSettings.SkyID_Saas_Certificate);




        // Same key shape that setSettings writes for crop_faces, so a setSettings call made while
        // ProductID is "02" replaces this default.
        TempSettings.put("product_02_service_settings_crop_faces", "false");



        /**********
         * SkyID API NETWORKS ERRORS RESPONSE CODES SETTINGS
         */
        NetworksSettings.put("ResponseCode-504", "The liveness check operation has not been validated.");



        /*************************************************************************************************************
         * Expert mode HMI, independent of service or channel settings.
         *************************************************************************************************************/
        // 001
        ChannelSettings.put("hmi_eng_id_001", "The used Token is not valid...... Please contact sales department to retrieve a new token.");
        // Every message id gets an eng, fra and ara entry; getChannelMessage falls back to the eng
        // entry, so a new id needs at least that one.
        ChannelSettings.put("hmi_fra_id_001", "Le Token utilisé n'est pas valide ... Veuillez contacter le service commercial pour récupérer un nouveau token.");
        ChannelSettings.put("hmi_ara_id_001", "التوكن المستخدم غير صالح ... يرجى الاتصال بقسم المبيعات للحصول على توكن جديد");


        /*************************************************************************************************************
         * HMI translations on channel level, independent of service.
         *************************************************************************************************************/

        // 002
        ChannelSettings.put("hmi_eng_id_002", "We are sorry, we were unable to establish the connection with our server, please check your Internet connection and try again");
        // The block comment above marks these ids as channel-level: getChannelMessage reads them,
        // not getServiceMessage.
        ChannelSettings.put("hmi_fra_id_002", "Nous sommes désolés, nous n'avons pas pu établir la connexion avec notre serveur, veuillez vérifier votre connexion Internet et réessayer");
        ChannelSettings.put("hmi_ara_id_002", "عذرًا ، لم نتمكن من الاتصال بخادمنا ، يرجى التحقق من اتصالك بالانترنت وإعادة المحاولة");
        // 003
        ChannelSettings.put("hmi_eng_id_003", "Sorry, the service you selected is not enabled for this application.");
        ChannelSettings.put("hmi_fra_id_003", "Désolé, le service que vous avez sélectionné n'est pas activé pour cette application");
        ChannelSettings.put("hmi_ara_id_003", "عذرًا ، الخدمة التي اخترتها غير مفعلة بالنسبة لهذا التطبيق");
        // 004
        ChannelSettings.put("hmi_eng_id_004", "The path of the document introduced in order to verify identity is not valid.");
        ChannelSettings.put("hmi_fra_id_004", "Le chemin du document introduit pour faire vérification d'identité n'est pas valide");
        ChannelSettings.put("hmi_ara_id_004", "المستند الذي تم إدخاله للتحقق من الهوية غير صالح");
        // 005
        ChannelSettings.put("hmi_eng_id_005", "Please activate NFC on your phone so that we can extract the information stored in the embedded tag on your document");
        ChannelSettings.put("hmi_fra_id_005", "Veuillez activer NFC sur votre téléphone afin que nous puissions extraire les informations stockées dans la puce intégrée sur votre document");
        ChannelSettings.put("hmi_ara_id_005", "يرجى تفعيل NFC على هاتفك حتى نتمكن من استخراج المعلومات المخزنة في الشريحة المضمنة في المستند الخاص بك");
        // 006
        ChannelSettings.put("hmi_eng_id_006", "The operation to extract information via NFC has failed, try again please");
        ChannelSettings.put("hmi_fra_id_006", "L'opération d'extraction des informations via NFC est échouée, veuillez réessayer SVP");
        ChannelSettings.put("hmi_ara_id_006", "عملية استخراج المعلومات بتقنية NFC لم تتم بنجاح، يرجى المحاولة مرة أخرى");


        /*********
         * NFC HMIs
         */
        // 052
        ChannelSettings.put("hmi_eng_id_052", "Please place your phone on the document so that we can retrieve your personal informations using NFC technology");
        // The NFC flow messages use ids 052 to 068; the response's hmis object can overwrite any
        // of them with the same key.
        ChannelSettings.put("hmi_fra_id_052", "Veuillez mettre votre téléphone sur le document afin que nous puissions extraire vos informations personnelles à l'aide de la technologie NFC");
        ChannelSettings.put("hmi_ara_id_052", "يرجى وضع هاتفك فوق الوثيقة حتى نتمكن من استخراج معلوماتك الشخصية باستخدام تقنية NFC");
        // 053
        ChannelSettings.put("hmi_eng_id_053", "The embedded chip was not detected ... We suggest you slowly slide the phone over the document");
        ChannelSettings.put("hmi_fra_id_053", "La puce intégrée n'a pas été détectée ... Nous vous suggérons de faire glisser lentement le téléphone sur le document");
        ChannelSettings.put("hmi_ara_id_053", "لم يتم العثور على الشريحة المدمجة في البطاقة ... نقترح عليك تحريك الهاتف ببطء فوق المستند");
        // 054
        ChannelSettings.put("hmi_eng_id_054", "The information is being extracted, please stabilize your phone on the document until the extraction is finalized");
        ChannelSettings.put("hmi_fra_id_054", "Les informations sont en cours d'extraction, veuillez stabiliser votre téléphone sur le document en attendant de finaliser l'extraction");
        ChannelSettings.put("hmi_ara_id_054", "يتم استخراج المعلومات ، يرجى تثبيت هاتفك على المستند أثناء انتظار إنهاء الاستخراج");
        // 055
        ChannelSettings.put("hmi_eng_id_055", "Please verify and validate the following information relating to your document");
        ChannelSettings.put("hmi_fra_id_055", "Veuillez vérifier et valider les informations suivantes relatives à votre document");
        ChannelSettings.put("hmi_ara_id_055", "يرجى التحقق من صحة المعلومات التالية المتعلقة بالمستند الخاص بك");
        // 056
        ChannelSettings.put("hmi_eng_id_056", "The data have been successfully extracted from the embedded chip in your document");
        ChannelSettings.put("hmi_fra_id_056", "Les données ont été bien récupérées de la puce intégrée dans votre document.");
        ChannelSettings.put("hmi_ara_id_056", "يتم استخراج البيانات جيدًا من الشريحة المدمجة في المستند الخاص بك");
        // 057
        ChannelSettings.put("hmi_eng_id_057", "Please verify and validate the following information relating to your document");
        ChannelSettings.put("hmi_fra_id_057", "Veuillez vérifier et valider les informations suivantes relatives à votre document");
        ChannelSettings.put("hmi_ara_id_057", "يرجى التحقق من صحة المعلومات التالية المتعلقة بالمستند الخاص بك");
        // 058
        ChannelSettings.put("hmi_eng_id_058", "An error occurred while accessing the embedded chip in your document ... Please try again.");
        ChannelSettings.put("hmi_fra_id_058", "Une erreur s'est produite lors de l'accès à la puce intégrée dans votre document .. Veuillez réessayer à nouveau.");
        ChannelSettings.put("hmi_ara_id_058", "حدث خطأ أثناء محاولة الدخول إلى الشريحة المضمنة في الوثيقة... يرجى المحاولة مرة أخرى");
        // 059
        ChannelSettings.put("hmi_eng_id_059", "An error occurred while retrieving your personal information ... Please try again.");
        ChannelSettings.put("hmi_fra_id_059", "Une erreur s'est produite lors de la récupération de vos informations personnelles .. Veuillez réessayer à nouveau.");
        ChannelSettings.put("hmi_ara_id_059", "حدث خطأ أثناء استخراج المعلومات الشخصية الخاصة بكم... يرجى المحاولة مرة أخرى");
        // 060
        ChannelSettings.put("hmi_eng_id_060", "An error occurred while retrieving the face picture ... Please try again.");
        ChannelSettings.put("hmi_fra_id_060", "Une erreur s'est produite lors de la récupération de l'image de visage .. Veuillez réessayer à nouveau.");
        ChannelSettings.put("hmi_ara_id_060", "حدث خطأ أثناء استخراج صورة الوجه... يرجى المحاولة مرة أخرى");
        // 061
        ChannelSettings.put("hmi_eng_id_061", "An error occurred while checking the authenticity of your document ... Please try again.");
        ChannelSettings.put("hmi_fra_id_061", "Une erreur s'est produite lors de la vérification de l'authenticité de votre document .. Veuillez réessayer à nouveau.");
        ChannelSettings.put("hmi_ara_id_061", "حدث خطأ أثناء التحقق من صحة المستند... يرجى المحاولة مرة أخرى");

        // 062
        ChannelSettings.put("hmi_eng_id_062", "Scanning");
        // Ids 062 to 068 are short step labels rather than sentences, and each one still exists in
        // all three languages.
        ChannelSettings.put("hmi_fra_id_062", "Scan en cours");
        ChannelSettings.put("hmi_ara_id_062", "في طور المسح");

        // 063
        ChannelSettings.put("hmi_eng_id_063", "The integrated chip has been detected ... Please stabilize your phone on the document");
        ChannelSettings.put("hmi_fra_id_063", "La puce intégrée a été détectée ... Veuillez stabiliser votre téléphone sur le document");
        ChannelSettings.put("hmi_ara_id_063", "تم الكشف عن الشريحة المدمجة ... يرجى تثبيت هاتفك على المستند");

        // 064
        ChannelSettings.put("hmi_eng_id_064", "Authentication");
        ChannelSettings.put("hmi_fra_id_064", "Authentification");
        ChannelSettings.put("hmi_ara_id_064", "محاولة الدخول إلى الشريحة");

        // 065
        ChannelSettings.put("hmi_eng_id_065", "Information extraction");
        ChannelSettings.put("hmi_fra_id_065", "Extraction des informations");
        ChannelSettings.put("hmi_ara_id_065", "استخراج المعلومات");

        // 066
        ChannelSettings.put("hmi_eng_id_066", "Extracting the face image");
        ChannelSettings.put("hmi_fra_id_066", "Extraction de l'image de visage");
        ChannelSettings.put("hmi_ara_id_066", "استخراج صورة الوجه");

        // 067
        ChannelSettings.put("hmi_eng_id_067", "Authenticity check");
        ChannelSettings.put("hmi_fra_id_067", "Contrôle d'authenticité");
        ChannelSettings.put("hmi_ara_id_067", "التحقق من صحة الوثيقة");

        // 068
        ChannelSettings.put("hmi_eng_id_068", "Operation successfully completed");
        ChannelSettings.put("hmi_fra_id_068", "opération terminée avec succès");
        ChannelSettings.put("hmi_ara_id_068", "تمت العملية بنجاح");


        // 999
        ChannelSettings.put("hmi_eng_id_999", "Oops, the application encounters some issues on your phone ... Our technical team will treat them as soon as possible.");
        // The 99x ids cover SDK-level failures and waits and are listed from 999 downward.
        ChannelSettings.put("hmi_fra_id_999", "Oups l'application rencontre des problèmes sur votre téléphone ... Notre équipe technique va les traiter dans les plus bref délais.");
        ChannelSettings.put("hmi_ara_id_999", "عذرا ، يواجه التطبيق مشكلة ما على هاتفكم. سيتعامل فريقنا الفني معها في أقرب وقت ممكن");
        // 998
        ChannelSettings.put("hmi_eng_id_998", "An error occurred while loading SkyID ... Please check your Internet connection and restart or reinstall the application and try again");
        ChannelSettings.put("hmi_fra_id_998", "Une erreur s'est produite lors du chargement de SkyID ... Veuillez vérifier votre connexion Internet et redémarrer ou bien réinstaller l'application et réessayez");
        ChannelSettings.put("hmi_ara_id_998", "حدث خطأ أثناء تحميل SkyID ... يرجى التحقق من اتصالك بالإنترنت وإعادة تشغيل التطبيق أو إعادة تثبيته وحاول مرة أخرى");

        // 997
        ChannelSettings.put("hmi_eng_id_997", "Please be patient for a little bit while loading some components of the SDK");
        ChannelSettings.put("hmi_fra_id_997", "Veuillez patienter un petit moment pendant le chargement de certains composants de la SDK");
        ChannelSettings.put("hmi_ara_id_997", "يرجى الانتظار قليلاً أثناء تحميل بعض مكونات التطبيق");

        // 996
        ChannelSettings.put("hmi_eng_id_996", "It seems that the Google Play services are not properly installed on your phone ... please follow the troubleshooting instructions given on the opened page to fix the problem.");
        ChannelSettings.put("hmi_fra_id_996", "Il semble que les services de Google Play ne sont pas bien installés sur votre téléphone ... veuillez suivre les instructions de troubleshooting indiquées sur la page ouverte pour fixer le problème.");
        ChannelSettings.put("hmi_ara_id_996", "يبدو أن خدمات Google Play ليست مثبتة بشكل صحيح على هاتفك ... يرجى اتباع التعليمات الواردة في الصفحة المفتوحة لإصلاح المشكلة.");

        // 995
        ChannelSettings.put("hmi_eng_id_995", "An error occurred during the face verification process, please check your internet connection and try again");
        ChannelSettings.put("hmi_fra_id_995", "Une erreur s'est produite lors du processus de vérification du visage, veuillez vérifier votre connexion Internet et réessayer");
        ChannelSettings.put("hmi_ara_id_995", "حدث خطأ أثناء عملية التحقق من الوجه، يرجى التحقق من اتصالك بالانترنت وإعادة المحاولة");

        // 993
        ChannelSettings.put("hmi_eng_id_993", "ON_BACK_PRESSED_CODE");
        // The value is the same code string in all three languages, so this id returns the same
        // text whatever language is asked for, and callers can compare it as a code.
        ChannelSettings.put("hmi_fra_id_993", "ON_BACK_PRESSED_CODE");
        ChannelSettings.put("hmi_ara_id_993", "ON_BACK_PRESSED_CODE");

    }



    /**
     * Applies the response in stages. Parsing, the product 03 overrides, the upgrade flags, the
     * timestamp and the required channel fields run first, and any failure among the required ones
     * returns before persisting. Certificates follow with their own catch. The last block flattens
     * hmis, products, services and checks and then persists; a failure there leaves the entries
     * already written in memory but never reaches synchronizePrefsSettings.
     */
    public static void synchronizeSettings(Activity activity, String api_response) {
        // Declared outside the first try so that the later blocks can use it; the early return in
        // the first catch means those blocks only run once it is assigned.
        JSONObject api_params;
        JSONObject channel_params;

        try {

            // Invalid JSON jumps to the outer catch, which traces and returns with every map
            // unchanged.
            api_params = new JSONObject(api_response);

            try {
                // Runs only for product "03"; for other products the static override fields keep
                // whatever an earlier sync left.
                if ("03".equals(UserPrams.get("ProductID"))) {
                    JSONObject services_params = api_params.getJSONObject("products_params").getJSONObject("03")
                            .getJSONObject("services_params");
                    String serviceID = UserPrams.get("ServiceID");

                    JSONObject service_params = null;
                    if ("0102mar".equals(serviceID)) {
                        service_params = services_params.getJSONObject("0102mar");
                    } else if ("0405mar".equals(serviceID)) {
                        service_params = services_params.getJSONObject("0405mar");
                    } else {
                        // Thrown so that the nearby catch abandons only this branch; the rest of
                        // the sync still runs.
                        throw new JSONException("ServiceID not recognized: " + serviceID);
                    }

                    JSONObject serviceConfigs = service_params.getJSONObject("serviceConfigs");


                    // Access the callbackOverride
                    JSONObject callbackOverride = serviceConfigs.optJSONObject("CallbackOverride");

                    // Empty defaults mean that a service without CallbackOverride clears newUrl
                    // and patternUrl instead of keeping stale values.
                    String newUrl = "";
                    String patternUrl = "";

                    if (callbackOverride != null) {
                        newUrl = callbackOverride.optString("NewUrl", "");
                        patternUrl = callbackOverride.optString("PatternUrl", "");
                    }

                    SkyIDSettings.newUrl = newUrl;
                    SkyIDSettings.patternUrl = patternUrl;



                    // optString returns "" for a missing key, so a missing TimeOutSteps or
                    // server_root_url also clears the stored value.
                    String timeOutSteps = serviceConfigs.optString("TimeOutSteps", "");
                    SkyIDSettings.timeOutSteps = timeOutSteps;

                    // Access the server_root_url value
                    String serverRootUrl = serviceConfigs.optString("server_root_url", "");
                    SkyIDSettings.serverRootUrl = serverRootUrl;


                }
            } catch (JSONException e) {
                // Failures in this branch are only printed, not traced, and the sync continues.
                e.printStackTrace();
            }

            /**
             * Global_configs
             */
            try {
                // Global settings
                JSONObject global_params = api_params.getJSONObject("global_params");
                // If global_params or either key is missing, the catch writes "false" and
                // "Immediate", so both keys exist after this block, even when shouldIUpgrade was
                // already stored before UpgradeType failed.
                GlobalSettings.put("shouldIUpgrade", global_params.getString("shouldIUpgrade"));
                GlobalSettings.put("UpgradeType", global_params.getString("UpgradeType"));
            } catch (Exception exception) {
                GlobalSettings.put("shouldIUpgrade", "false");
                GlobalSettings.put("UpgradeType", "Immediate");

                // StackTrace, Silent
                Trace.addExceptionTrace("Exception", "settings-synchronizeSettings-shouldIUpgrade", exception);
                exception.printStackTrace();
            }

            // A missing timestamp throws to the outer catch and returns, but the product 03
            // overrides and upgrade flags written above stay in memory.
            GlobalSettings.put("TimeStampOfLastUpdate", api_params.getString("timestamp"));


            /**
             * CHANNEL Settings
             */
            channel_params = api_params.getJSONObject("channel_params");
            // main_color and the four colors read below are required; a missing one aborts the
            // sync before certificates and products are handled.
            JSONObject main_colors = channel_params.getJSONObject("main_color");

            // Becomes the fallback language for getChannelMessage, getServiceMessage and
            // getCheckMessage.
            ChannelSettings.put("defaultLanguage", channel_params.getString("defaultLanguage"));

            ChannelSettings.put("main_colors_sentences", main_colors.getString("text_color"));
            ChannelSettings.put("main_colors_bounder_corners", main_colors.getString("corners_color"));
            ChannelSettings.put("main_colors_face_landmarks", main_colors.getString("detected_face_color"));
            ChannelSettings.put("main_colors_extracted_infos", main_colors.getString("detected_text_color"));

            // The NFC colors are optional; when absent, the value from prefs or from
            // initUISettings stays.
            if (main_colors.has("nfc_main_sentences")) {
                ChannelSettings.put("main_colors_nfc_main_sentences", main_colors.getString("nfc_main_sentences"));
            }
            if (main_colors.has("nfc_main_progress_bar")) {
                ChannelSettings.put("main_colors_nfc_main_progress_bar", main_colors.getString("nfc_main_progress_bar"));
            }
            if (main_colors.has("nfc_secondary_progress_bar")) {
                ChannelSettings.put("main_colors_nfc_secondary_progress_bar", main_colors.getString("nfc_secondary_progress_bar"));
            }
            if (main_colors.has("nfc_main_components")) {
                ChannelSettings.put("main_colors_nfc_main_components", main_colors.getString("nfc_main_components"));
            }
            if (main_colors.has("nfc_secondary_components")) {
                ChannelSettings.put("main_colors_nfc_secondary_components", main_colors.getString("nfc_secondary_components"));
            }

            // Keeps only digits and commas, so " 01, 03x" is stored as "01,03" and later splits
            // into exactly the IDs "01" and "03".
            ChannelSettings.put("active_products", channel_params.getString("active_products").replaceAll("[^0123456789,]", ""));

            // Required; from here on getAPI_URLToValidateToken returns the response's value.
            GlobalSettings.put("get_parameters_url", channel_params.getString("get_parameters_url"));

            // Optional, unlike get_parameters_url above, so its absence keeps the built-in engine
            // list.
            if (channel_params.has("ALLOWED_ENGINES")) {
                CoreSettings.put("ALLOWED_ENGINES", channel_params.getString("ALLOWED_ENGINES"));
            }


            /*********
             * GLOBAL SETTINGS
             */
            try {
                // Optional; getAPI_URLForBilling caches the first value it sees, so this only has
                // effect if no billing URL was requested earlier in the process.
                GlobalSettings.put("billing_url", channel_params.getString("billing_url"));
            } catch (Exception exception) {
                //Silent Exception
                exception.printStackTrace();
            }
            try {
                // The Android entry of OSSettings goes into both maps; if OSSettings is missing,
                // neither map is touched.
                GlobalSettings.put("OSSettings", channel_params.getJSONObject("OSSettings").getString("Android"));
                ServicesSettings.put("OSSettings", channel_params.getJSONObject("OSSettings").getString("Android"));
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            /***********************
             * Service Temp Configs
             */
            try {
                // Stored as raw text; the getters for traces, upgrade and activation flags parse
                // this GlobalSettings copy again on every call.
                ServicesSettings.put("TempConfigs", channel_params.getString("TempConfigs"));
                GlobalSettings.put("TempConfigs", channel_params.getString("TempConfigs"));
            } catch (Exception exception) {
                //Silent Exception
                exception.printStackTrace();
            }

            try {
                // Works only when TempConfigs is JSON text; otherwise voiceMsgsStatus keeps its
                // earlier value.
                JSONObject tmp = new JSONObject(channel_params.getString("TempConfigs"));
                if (tmp.has("voiceMsgsStatus")) {
                    GlobalSettings.put("voiceMsgsStatus", tmp.getString("voiceMsgsStatus"));
                }
            } catch (Exception exception) {
                //Silent Exception
                exception.printStackTrace();
            }


        } catch (Exception e) {

            // StackTrace, Silent
            Trace.addExceptionTrace("Exception", "settings-synchronizeSettings", e);

            e.printStackTrace();
            // Returning here skips certificates, messages, products and persistence, so the saved
            // settings still reflect the last complete sync.
            return;
        }





        /*********
         * Certificates provided by the API response, if any, keyed by domain name
         */
        try {
            // Each entry maps a domain name to certificate text; a malformed Certificates object
            // is only printed, and the later stages still run.
            if(channel_params.has("Certificates")){
                JSONObject certificates_json_object = channel_params.getJSONObject("Certificates");

                final Iterator<String> keys = certificates_json_object.keys();

                while (keys.hasNext()) {
                    String domain_name = keys.next();
                    String certificate_content = certificates_json_object.getString(domain_name);

                    // An empty certificate is skipped, so a blank entry in the response never
                    // replaces a built-in pinned certificate.
                    if(! certificate_content.isEmpty()){
                        // The domain is stored as sent, while getX509Certificate uses the host as
                        // it is spelled in the URL, so the response must use the same spelling.
                        GlobalSettings.put("certificate@"+domain_name, certificate_content);
                    }


                }
            }
        }
        catch (Exception noCerts){
            try{
                noCerts.printStackTrace();
            }catch (Exception printFailure){
                Trace.addExceptionTrace("Exception", "settings-synchronizeSettings", printFailure);
                printFailure.printStackTrace();
                return;
            }
        }






        /**
         * if get_parameters_url is modified ==> TimeStampOfLastUpdate is reset
         */
        try {

            if (! channel_params.getString("get_parameters_url").equals(GlobalSettings.get("get_parameters_url"))) {
                GlobalSettings.put("TimeStampOfLastUpdate", "0000000000000");
            }

            /************
             * ChannelSettings HMI statics Settings
             */
            JSONObject defaults_hmis = channel_params.getJSONObject("hmis");

            // get default hmis texts
            final Iterator<String> defaults_hmis_keys = defaults_hmis.keys();

            while (defaults_hmis_keys.hasNext()) {
                String defaults_hmis_key = defaults_hmis_keys.next();
                JSONObject defaults_hmis_group = defaults_hmis.getJSONObject(defaults_hmis_key);

                final Iterator<String> defaults_hmi_keys = defaults_hmis_group.keys();
                while (defaults_hmi_keys.hasNext()) {
                    String defaults_hmi_key = defaults_hmi_keys.next();

                    // The language is lowercased but the id is not, so "ENG": {"002": "..."}
                    // becomes hmi_eng_id_002 and replaces the built-in text for that id.
                    ChannelSettings.put("hmi_" + defaults_hmis_key.toLowerCase() + "_id_" + defaults_hmi_key,
                            defaults_hmis_group.getString(defaults_hmi_key));
                }
            }


            // "".split(",") yields one empty element, which the check at the top of the loop
            // skips, so an empty product list does nothing here.
            List<String> active_products = Arrays.asList(ChannelSettings.get("active_products").split(","));
            // Every product listed in active_products must exist here; a missing one throws to the
            // outer catch, and no persistence follows.
            JSONObject products_params = api_params.getJSONObject("products_params");

            /***********************************************
             * Iterate over active products
             */

            for (String _product : active_products) {
                if (_product.equals("")) continue;

                // active_services keeps only digits, lowercase letters and commas, so "01Extract,
                // 02check" is stored as "01xtract,02check"; uppercase letters are dropped, not
                // lowercased.
                JSONObject product_json = products_params.getJSONObject(_product);

                // "active_services": "01extract,02check",
                ServicesSettings.put("product_" + _product + "_active_services",
                        product_json.getString("active_services").replaceAll("[^0123456789a-z,]", ""));

                // api_url, log_img_url and log_text_url are required; log_text_url is the one
                // getAPI_URLToSendExtractedData returns for the current product.
                ServicesSettings.put("product_" + _product + "_api_url",
                        product_json.getString("api_url"));

                ServicesSettings.put("product_" + _product + "_log_img_url",
                        product_json.getString("log_img_url"));

                ServicesSettings.put("product_" + _product + "_log_text_url",
                        product_json.getString("log_text_url"));

                // "active_languages": "eng,fra,ara",
                ServicesSettings.put("product_" + _product + "_active_languages",
                        product_json.getString("active_languages").replaceAll("[^a-z,]", ""));

                new JSONArray();


                /**
                 * "services_hmi": {
                 *       "01mar": { "error": { "eng": "ERRORen", "fra": "ERRORfr", "ara": "ERRORar" } },
                 *       "02mrz": { "error": { "eng": "ERRORen", "fra": "ERRORfr", "ara": "ERRORar" } }
                 *     }
                 */

                JSONObject services_hmi = product_json.getJSONObject("services_hmi");
                // Keys are built as service, then group, then index; with the example above,
                // 01mar, error and eng give product_<p>_service_01mar_hmi_error_id_eng, while
                // getServiceMessage builds keys with the language in the group place and the
                // service ID reduced to digits.
                final Iterator<String> S_HMI_KEYS = services_hmi.keys();

                while (S_HMI_KEYS.hasNext()) {
                    String current_service_name = S_HMI_KEYS.next();
                    JSONObject current_service_hmis = services_hmi.getJSONObject(current_service_name);

                    final Iterator<String> CUR_S_HMI_KEYS = current_service_hmis.keys();
                    while (CUR_S_HMI_KEYS.hasNext()) {
                        String hmi_group = CUR_S_HMI_KEYS.next(); // info, error, duplicate...
                        JSONObject current_service_hmi_group = current_service_hmis.getJSONObject(hmi_group);

                        final Iterator<String> HMI_CUR_G_KEYS = current_service_hmi_group.keys();
                        while (HMI_CUR_G_KEYS.hasNext()) {
                            String hmi_idx = HMI_CUR_G_KEYS.next(); // 001, 002, ...

                            // Only the group name is lowercased; the service name and index keep
                            // their case.
                            ServicesSettings.put("product_" + _product + "_service_" + current_service_name + "_hmi_" + hmi_group.toLowerCase() + "_id_" + hmi_idx,
                                    current_service_hmi_group.getString(hmi_idx));
                        }

                    }
                }



                /**
                 * "checks_hmi": {
                 *       "02": { "error": { "eng": "ERRORcheckcomponent", "fra": "ERRORfr", "ara": "ERRORar" } },
                 *       ...
                 *     }
                 */

                JSONObject checks_hmi = product_json.getJSONObject("checks_hmi");
                // Check messages are stored per product, not per service, as
                // product_<p>_check_<c>_hmi_<group>_id_<idx>; getCheckMessage reads them with the
                // language in the group place.
                final Iterator<String> C_HMI_KEYS = checks_hmi.keys();

                while (C_HMI_KEYS.hasNext()) {
                    String current_check_name = C_HMI_KEYS.next();
                    JSONObject current_check_hmis = checks_hmi.getJSONObject(current_check_name);

                    final Iterator<String> CUR_C_HMI_KEYS = current_check_hmis.keys();
                    while (CUR_C_HMI_KEYS.hasNext()) {
                        String hmi_check_group = CUR_C_HMI_KEYS.next(); // info, error, duplicate...
                        JSONObject current_check_hmi_group = current_check_hmis.getJSONObject(hmi_check_group);

                        final Iterator<String> HMI_CUR_CH_G_KEYS = current_check_hmi_group.keys();
                        while (HMI_CUR_CH_G_KEYS.hasNext()) {
                            String hmi_check_idx = HMI_CUR_CH_G_KEYS.next(); // 001, 002, ...

                            ServicesSettings.put("product_" + _product + "_check_" + current_check_name + "_hmi_" + hmi_check_group.toLowerCase() + "_id_" + hmi_check_idx,
                                    current_check_hmi_group.getString(hmi_check_idx));
                        }

                    }
                }



                // Reads back the filtered string stored above rather than the raw JSON, so the
                // service IDs iterated here are the cleaned ones.
                String current_product_active_services = ServicesSettings.get("product_" + _product + "_active_services");
                List<String> active_services = Arrays.asList(current_product_active_services.split(","));
                // Every active service must have an entry here; a missing one aborts the sync
                // without persisting.
                JSONObject services_params = product_json.getJSONObject("services_params");

                /***********************************************
                 * Iterate over active services per product
                 */

                for (String _service : active_services) {
                    if (_service.equals("")) continue;

                    // needed files and active checks keep only digits and commas; serviceConfigs
                    // is read with getString, which on Android's org.json turns a nested object
                    // into its JSON text, and getServiceConfigs later parses that text back.
                    JSONObject service_params = services_params.getJSONObject(_service);

                    // "active_neededFiles": "01,02,03",
                    ServicesSettings.put("product_" + _product + "_service_" + _service + "_needed_files",
                            service_params.getString("active_neededFiles").replaceAll("[^0123456789,]", ""));

                    // "active_checks": "05,06",
                    ServicesSettings.put("product_" + _product + "_service_" + _service + "_active_checks",
                            service_params.getString("active_checks").replaceAll("[^0123456789,]", ""));


                    // "serviceConfigs": {"isActivated": 1, "Live": 0} },
                    ServicesSettings.put("product_" + _product + "_service_" + _service + "_serviceConfigs",
                            service_params.getString("serviceConfigs"));


                    String current_service_active_checks = ServicesSettings.get("product_" + _product + "_service_" + _service + "_active_checks");
                    // Same split-and-skip pattern as products: an empty active_checks string gives
                    // one empty element, which is ignored.
                    List<String> active_checks = Arrays.asList(current_service_active_checks.split(","));
                    // checks_params is required even when no checks are active, because it is read
                    // before the loop.
                    JSONObject checks_params = service_params.getJSONObject("checks_params");


                    for (String _check : active_checks) {
                        if (_check.equals("")) continue;

                        // Each active check writes
                        // product_<p>_service_<s>_checks_<c>_check_configs and ..._needed_files,
                        // the latter reduced to digits and commas.
                        JSONObject check_params = checks_params.getJSONObject(_check);

                        // "checkConfigs": {"isActivated": 1, "Live": 0}
                        ServicesSettings.put("product_" + _product + "_service_" + _service + "_checks_" + _check + "_check_configs",
                                check_params.getString("checkConfigs"));

                        // "neededFiles": "04,05,06"
                        ServicesSettings.put("product_" + _product + "_service_" + _service + "_checks_" + _check + "_needed_files",
                                check_params.getString("neededFiles").replaceAll("[^0123456789,]", ""));

                    }
                }

            }

            // Reached only when every stage above succeeded, so the prefs never hold a
            // half-applied response.
            synchronizePrefsSettings(activity);

        } catch (Exception exception) {

            // Silent StackTrace
            Trace.addExceptionTrace("Exception", "settings-synchronizeSettings", exception);

            // Earlier writes stay in memory when this catch runs; only persistence is skipped.
            exception.printStackTrace();
        }
    }



    /**
     * Check whether the user's product is among the active products
     * @return Boolean
     */
    public static boolean checkProductActiveness() {
        // is product activated for the user:
        return Arrays.asList(ChannelSettings.get("active_products").split(",")).contains(UserPrams.get("ProductID"));
    }

    /**
     * Check whether the requested service is active for the user's product.
     * Falls back to the "mrz" form of the service ID, which then replaces the user's ServiceID.
     */
    public static boolean checkServiceActiveness() {

        // The product must be active before its services are checked, because the services key is
        // built from the same ProductID.
        if(!checkProductActiveness()) return false;

        // If a sync stopped before this product's active_services was written, get returns null
        // and split throws a NullPointerException to the caller.
        List<String> temp = Arrays.asList(ServicesSettings.get("product_" + UserPrams.get("ProductID") + "_active_services").split(","));

        // An exact match wins and leaves UserPrams untouched.
        if(temp.contains(UserPrams.get("ServiceID")) ){
            return true;
        }
        else if(temp.contains(UserPrams.get("ServiceID").replaceAll("[^0123456789]","") + "mrz") ){
            // Fallback: "01mar" reduces to "01" and becomes "01mrz"; when that is listed,
            // ServiceID is rewritten, so later getServiceConfigs and message lookups use "01mrz".
            UserPrams.put("ServiceID", UserPrams.get("ServiceID").replaceAll("[^0123456789]","") + "mrz");
            return true;
        }
        else return false;
    }

    /**
     * Matches against a list that sync reduced to lowercase letters and commas, so a Language
     * value with uppercase letters never matches.
     */
    public static boolean checkLanguageActiveness() {
        return Arrays.asList(ServicesSettings.get("product_" + UserPrams.get("ProductID") + "_active_languages").split(",")).contains(UserPrams.get("Language"));
    }




    /**
     * Default API To validate/invalidate the SkyID token
     * @return valid API
     */
    public static String getAPI_URLToValidateToken() {
        // Returns the built-in value until a sync, prefs load or setSettings replaces it.
        return GlobalSettings.get("get_parameters_url");
    }

    /**
     * The current Product API to send extracted data for authentication
     * @return valid API
     */
    public static String getAPI_URLToSendExtractedData() {
        // Used when the product has no log_text_url entry, for example before any sync has run.
        String res = "https://demo.vendor-cloud.example:7007/verify_extracted_data";
        try {
            if (ServicesSettings.get("product_" + UserPrams.get("ProductID") + "_log_text_url") != null) {
                res = ServicesSettings.get("product_" + UserPrams.get("ProductID") + "_log_text_url");
            }
        } catch (Exception ignore) {
        }
        return res;
    }

    /**
     * getServiceConfigs returns null on failure, so a null config and a missing key both end in
     * the catch, which traces and returns the built-in URL.
     */
    public static String getMultipleMatchingAPI() {
        try {
            JSONObject serviceConfigs = SkyIDSettings.getServiceConfigs();
            return serviceConfigs.getString("matching_multiple_api_url");
        } catch (Exception ex) {
            Trace.addExceptionTrace("Exception", "settings-getMatchingAPI", ex);

            ex.printStackTrace();
            return "https://demo.vendor-cloud.example:7007/compare_multi_doc_vs_selfie";
        }
    }


    /**
     * TempConfigs is parsed on every call; when it is absent or not JSON, the exception is traced
     * and the built-in URL is returned.
     */
    public static String getAPI_URLToSendTraces() {
        String default_ = "https://demo.vendor-cloud.example:7007/skyid_traces";
        try {
            JSONObject temp_configs = new JSONObject(SkyIDSettings.GlobalSettings.get("TempConfigs"));
            // The has check returns the built-in URL without an exception when the key is simply
            // absent.
            if(temp_configs.has("issues_and_trace_url") && temp_configs.getString("issues_and_trace_url") != null){
                return temp_configs.getString("issues_and_trace_url");
            }
        } catch (Exception exception) {

            // Silent StackTrace
            Trace.addExceptionTrace("Exception", "settings-getAPI_URLToSendTraces", exception);

            exception.printStackTrace();
        }

        return default_;
    }

    /**
     * Same pattern as the traces URL: the sky_id_upgrade_url from TempConfigs, or the built-in URL
     * when it is missing or unparseable.
     */
    public static String getAPI_URLToUpgradeSkyID() {
        String default_ = "https://demo.vendor-cloud.example:7007/get_skyid_new_release";
        try {
            JSONObject temp_configs = new JSONObject(SkyIDSettings.GlobalSettings.get("TempConfigs"));
            if(temp_configs.has("sky_id_upgrade_url")){
                return temp_configs.getString("sky_id_upgrade_url");
            }
        } catch (Exception exception) {
            // Silent StackTrace
            Trace.addExceptionTrace("Exception", "settings-getAPI_URLToSendTraces", exception);
            exception.printStackTrace();
        }
        return default_;
    }

    /**
     * Get the API URL for billing
     * Cache it to avoid repeated calculations
     *
     * @return the billing API URL
     */
    public static String getAPI_URLForBilling() {
        // Resolved once; later calls return the cached value even if GlobalSettings changes.
        if (cachedBillingUrl == null) {
            String url = GlobalSettings.get("billing_url");

            // Only URLs on the vendor's domain are accepted, otherwise the default one is used
            if (isVendorHost(url)) {
                cachedBillingUrl = url;
            }
            else {
                cachedBillingUrl = "https://saas.vendor-cloud.example:7015/skyid_sdk_trans";
            }
        }

        return cachedBillingUrl;
    }

    /**
     * Accepts the exact domain or any subdomain of it after lowercasing; a host that merely ends
     * with the same letters without a dot before them fails both tests. A null or unparseable URL
     * throws inside the try and returns false.
     */
    private static boolean isVendorHost(String url) {
        try {
            String host = new URI(url).getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            return host.equals("vendor-cloud.example") || host.endsWith(".vendor-cloud.example");
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Process-wide flag that only setBillingDataSent changes; nothing here resets it between
     * sessions.
     */
    public static boolean isBillingDataSent() {
        return isBillingDataSent;
    }

    public static void setBillingDataSent(boolean newValue) {
        isBillingDataSent = newValue;
    }

    /**
     * Returns the flag as text, "1" when TempConfigs lacks the key or cannot be parsed, so billing
     * stays on by default.
     */
    public static String getActivation_Billing() {
        try {
            JSONObject temp_configs = new JSONObject(SkyIDSettings.GlobalSettings.get("TempConfigs"));
            if(temp_configs.has("shouldISendBilling")){
                return temp_configs.getString("shouldISendBilling");
            }
        } catch (Exception exception) {

            // Silent StackTrace
            Trace.addExceptionTrace("Exception", "settings-shouldISendBilling", exception);

            exception.printStackTrace();
        }

        return "1";
    }
    /**
     * Same rule for upgrades: the TempConfigs value, or "1" when it is missing or unreadable.
     */
    public static String getActivation_Upgrade() {
        try {
            JSONObject temp_configs = new JSONObject(SkyIDSettings.GlobalSettings.get("TempConfigs"));
            if(temp_configs.has("shouldISendUpgrade")){
                return temp_configs.getString("shouldISendUpgrade");
            }
        } catch (Exception exception) {

            // Silent StackTrace
            Trace.addExceptionTrace("Exception", "settings-shouldISendUpgrade", exception);

            exception.printStackTrace();
        }

        return "1";
    }
    /**
     * Same rule for traces: the TempConfigs value, or "1" when it is missing or unreadable.
     */
    public static String getActivation_Traces() {
        try {
            JSONObject temp_configs = new JSONObject(SkyIDSettings.GlobalSettings.get("TempConfigs"));
            if(temp_configs.has("shouldISendTraces")){
                return temp_configs.getString("shouldISendTraces");
            }
        } catch (Exception exception) {

            // Silent StackTrace
            Trace.addExceptionTrace("Exception", "settings-shouldISendTraces", exception);

            exception.printStackTrace();
        }

        return "1";
    }

    /**
     * Static access to stored certificates ...
     * @param host_or_url the targeted URL
     * @return the certificate as String, or null if none is stored for the host
     */
    public static String getX509Certificate(String host_or_url) {

        // The argument must be a full URL: text without a scheme, such as "host.name", gives a
        // null host, the startsWith call throws inside the try, and null is returned.
        try {
            // look up by host, without a leading "www."
            String host = new URI(host_or_url).getHost();
            String host__ = host.startsWith("www.") ? host.substring(4) : host;
            String certificate_content = GlobalSettings.get("certificate@" + host__);

            // An empty stored value counts as no certificate, so the method returns null.
            if (certificate_content != null && !certificate_content.isEmpty()) {
                return certificate_content;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }




    /**
     * Applies custom UI colors to the keys that are not set yet.
     */
    public static void initUISettings(String apiResponse){
        // Fills a color only when its key is still null, so colors from a sync or from prefs win;
        // calling this before them lets those later values replace it.
        try{
            JSONObject ui_settings = new JSONObject(apiResponse);
            if(ui_settings.has("text_color") && ChannelSettings.get("main_colors_sentences") == null){
                ChannelSettings.put("main_colors_sentences", ui_settings.getString("text_color"));
            }
            if(ui_settings.has("corners_color") && ChannelSettings.get("main_colors_bounder_corners") == null){
                ChannelSettings.put("main_colors_bounder_corners", ui_settings.getString("corners_color"));
            }
            if(ui_settings.has("detected_face_color") && ChannelSettings.get("main_colors_face_landmarks") == null){
                ChannelSettings.put("main_colors_face_landmarks", ui_settings.getString("detected_face_color"));
            }
            if(ui_settings.has("detected_text_color") && ChannelSettings.get("main_colors_extracted_infos") == null){
                ChannelSettings.put("main_colors_extracted_infos", ui_settings.getString("detected_text_color"));
            }

            if(ui_settings.has("nfc_main_progress_bar") && ChannelSettings.get("main_colors_nfc_main_progress_bar") == null){
                ChannelSettings.put("main_colors_nfc_main_progress_bar", ui_settings.getString("nfc_main_progress_bar"));
            }
            if(ui_settings.has("nfc_main_sentences") && ChannelSettings.get("main_colors_nfc_main_sentences") == null){
                ChannelSettings.put("main_colors_nfc_main_sentences", ui_settings.getString("nfc_main_sentences"));
            }
            if(ui_settings.has("nfc_secondary_progress_bar") && ChannelSettings.get("main_colors_nfc_secondary_progress_bar") == null){
                ChannelSettings.put("main_colors_nfc_secondary_progress_bar", ui_settings.getString("nfc_secondary_progress_bar"));
            }
            if(ui_settings.has("nfc_main_components") && ChannelSettings.get("main_colors_nfc_main_components") == null){
                ChannelSettings.put("main_colors_nfc_main_components", ui_settings.getString("nfc_main_components"));
            }
            if(ui_settings.has("nfc_secondary_components") && ChannelSettings.get("main_colors_nfc_secondary_components") == null){
                ChannelSettings.put("main_colors_nfc_secondary_components", ui_settings.getString("nfc_secondary_components"));
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Overrides the known settings keys with the values given in the config.
     */
    public static void setSettings(String config){

        // Pre-defined Settings ...
        List<String> TEMP_SETTING = Collections.singletonList("crop_faces");
        List<String> PREFS_SETTING = Collections.singletonList("get_parameters_url");

        try{
            // A null config throws here and the catch only prints; a config that is not JSON is
            // ignored the same way.
            JSONObject ui_settings = new JSONObject(config.trim());
            final Iterator<String> keys = ui_settings.keys();

            while ( keys.hasNext() ) {
                String key = keys.next();

                // With ProductID "02" and crop_faces "true", this writes
                // product_02_service_settings_crop_faces = "true", replacing the static default,
                // so ProductID must be set first.
                if(TEMP_SETTING.contains(key)){
                    if(ui_settings.getString(key) != null){
                        TempSettings.put("product_" + UserPrams.get("ProductID") + "_service_settings_" + key, ui_settings.getString(key));
                    }
                }
                else if(PREFS_SETTING.contains(key)){
                    // A later synchronizeSettings overwrites this value with the response's
                    // get_parameters_url.
                    if(ui_settings.getString(key) != null){
                        GlobalSettings.put(key, ui_settings.getString(key));
                    }
                }
                else if(key.toLowerCase().startsWith("certificate@")){
                    // The key is lowercased, so "Certificate@Host" is stored as certificate@host,
                    // while getX509Certificate looks up the host as the URL spells it.
                    GlobalSettings.put(key.toLowerCase(), ui_settings.getString(key));
                }
            }





            // getString throws when crop_faces is absent; the catch then only prints, and every
            // key the loop above handled stays applied.
            for(String key: TEMP_SETTING){
                if(ui_settings.getString(key) != null){
                    TempSettings.put("product_" + UserPrams.get("ProductID") + "_service_settings_" + key, ui_settings.getString(key));
                }
            }

            for(String key: TEMP_SETTING){
                if(ui_settings.getString(key) != null){
                    TempSettings.put("product_" + UserPrams.get("ProductID") + "_service_settings_" + key, ui_settings.getString(key));
                }
            }


        }catch (Exception ex){
            ex.printStackTrace();
        }
    }





    /**
     * @return a JSONObject containing the service specific configs
     */
    public static JSONObject getServiceConfigs(){
        // Returns null on failure, so each caller wraps its use in a try and falls back to its own
        // default.
        JSONObject service_configs = null;
        try{
            // requireNonNull turns a missing entry into a traced exception; the key uses the
            // current ServiceID, including a rewrite made by checkServiceActiveness.
            service_configs = new JSONObject(Objects.requireNonNull(ServicesSettings.get("product_" +
                    UserPrams.get("ProductID") + "_service_" +
                    UserPrams.get("ServiceID") + "_serviceConfigs")));
        }
        catch (Exception exception){
            // Silent StackTrace
            Trace.addExceptionTrace("Exception", "settings-getServiceConfigs", exception);

            exception.printStackTrace();
        }
        return service_configs;
    }

    /***
     * Get Message by id on channel level, specific to the desired Language(s)
     * @param hmi_id the message ID
     * @return the message, falling back to the default language then to English
     */
    public static String getChannelMessage(String hmi_id){

        // For Language "fra" and id "003" it tries hmi_fra_id_003, then the channel
        // defaultLanguage, then hmi_eng_id_003; a null Language builds hmi_null_id_003, which
        // misses and falls through.
        String hmi_msg = ChannelSettings.get("hmi_" + UserPrams.get("Language") +"_id_"+ hmi_id);
        if(hmi_msg == null)
            hmi_msg = ChannelSettings.get("hmi_" + ChannelSettings.get("defaultLanguage") +"_id_"+ hmi_id);
        return (hmi_msg == null) ? ChannelSettings.get("hmi_eng_id_"+ hmi_id) : hmi_msg;
    }

    /**
     * Same fallback chain, with the caller's language in place of UserPrams Language.
     */
    public static String getChannelMessage(String hmi_id, String language){

        String hmi_msg = ChannelSettings.get("hmi_" + language +"_id_"+ hmi_id);
        if(hmi_msg == null)
            hmi_msg = ChannelSettings.get("hmi_" + ChannelSettings.get("defaultLanguage") +"_id_"+ hmi_id);
        return (hmi_msg == null) ? ChannelSettings.get("hmi_eng_id_"+ hmi_id) : hmi_msg;
    }




    /**
     * Unlike getChannelMessage it has no English fallback and can return null; a null ServiceID
     * throws a NullPointerException, since nothing here is caught.
     */
    public static String getServiceMessage(String hmi_id){

        /*
         * Short service IDs first try the two-character prefix of the message ID
         */
        String hmi_msg ;

        // Five characters or fewer, such as "01mar", takes the short-ID path; "0102mar" has seven
        // and takes the plain path. Both paths use only the digits of ServiceID in the key.
        if(UserPrams.get("ServiceID").length() <= 5){
            // An id shorter than two characters throws StringIndexOutOfBoundsException; "0015"
            // gives "00".
            String  temp_hmi_id = hmi_id.substring(0,2);

            hmi_msg = ServicesSettings.get("product_" +
                    UserPrams.get("ProductID") + "_service_" + UserPrams.get("ServiceID").replaceAll("[^0123456789]","")
                    + "_hmi_" + UserPrams.get("Language") +"_id_"+ temp_hmi_id);

            // Order on the short path: user language with the short id, user language with the
            // full id, default language with the short id, then default language with the full id.
            if(hmi_msg == null)
                hmi_msg = ServicesSettings.get("product_" +
                        UserPrams.get("ProductID") + "_service_" + UserPrams.get("ServiceID").replaceAll("[^0123456789]","")
                        + "_hmi_" + UserPrams.get("Language") +"_id_"+ hmi_id);

            if(hmi_msg == null){
                hmi_msg = ServicesSettings.get("product_" +
                        UserPrams.get("ProductID") + "_service_" + UserPrams.get("ServiceID").replaceAll("[^0123456789]","")
                        + "_hmi_" + ChannelSettings.get("defaultLanguage") +"_id_"+ temp_hmi_id);
            }

            if(hmi_msg == null){
                hmi_msg = ServicesSettings.get("product_" +
                        UserPrams.get("ProductID") + "_service_" + UserPrams.get("ServiceID").replaceAll("[^0123456789]","")
                        + "_hmi_" + ChannelSettings.get("defaultLanguage") +"_id_"+ hmi_id);
            }
        }else {
            // The long path tries only the full id, first in the user language and then in the
            // default language.
            hmi_msg = ServicesSettings.get("product_" +
                    UserPrams.get("ProductID") + "_service_" + UserPrams.get("ServiceID").replaceAll("[^0123456789]","")
                    + "_hmi_" + UserPrams.get("Language") +"_id_"+ hmi_id);

            if(hmi_msg == null)
                hmi_msg = ServicesSettings.get("product_" +
                        UserPrams.get("ProductID") + "_service_" + UserPrams.get("ServiceID").replaceAll("[^0123456789]","")
                        + "_hmi_" + ChannelSettings.get("defaultLanguage") +"_id_"+ hmi_id);
        }



        return hmi_msg;
    }

    /**
     * Reads the per-product check entries that sync writes; it has no English fallback and returns
     * null when neither language matches.
     */
    public static String getCheckMessage(String checkId, String hmi_id){

        String hmi_msg = ServicesSettings.get("product_" +
                UserPrams.get("ProductID") + "_check_" + checkId + "_hmi_" + UserPrams.get("Language") +"_id_"+ hmi_id);

        if(hmi_msg == null)
            hmi_msg = ServicesSettings.get("product_" + UserPrams.get("ProductID") + "_check_" + checkId
                    + "_hmi_" + ChannelSettings.get("defaultLanguage") +"_id_"+ hmi_id);

        return hmi_msg;
    }




    /**
     * @return false only when saving data is disabled in the service configs
     */
    public static boolean canISaveData(){
        // Only an isActivated of "0" disables saving; on Android's org.json a numeric 0 also reads
        // as "0". Null configs or a missing saveData are traced and leave saving enabled.
        try {
            JSONObject service_configs = SkyIDSettings.getServiceConfigs();
            JSONObject saveData_object_json = service_configs.getJSONObject("saveData");

            return ! saveData_object_json.getString("isActivated").equals("0");
        }
        catch (Exception exception) {
            // Silent StackTrace
            Trace.addExceptionTrace("Exception", "settings-canISaveData", exception);

            exception.printStackTrace();
        }

        return true;
    }



    /**
     * A missing NFCTimeout, a non-integer value or null configs all give 300, and nothing is
     * traced.
     */
    public static int getNFCTimeout(){
        try {
            JSONObject service_configs = SkyIDSettings.getServiceConfigs();
            return Integer.parseInt(service_configs.getString("NFCTimeout"));
        } catch (Exception exception) {
            return 300;
        }
    }



    /**
     * Get the target frame width for FA capturing, 480 by default
     */
    public static double get_FA_TARGET_FRAME_WIDTH(){
        // The value is parsed as an integer and widened to double, so "640" gives 640.0, while
        // "640.5" fails to parse and gives 480.0.
        try {
            JSONObject service_configs = SkyIDSettings.getServiceConfigs();
            if(service_configs.has("TARGET_FRAME_WIDTH"))
                return Integer.parseInt(service_configs.getString("TARGET_FRAME_WIDTH"));

        } catch (Exception exception) {
            /* SILENCING EXCEPTION */
        }

        return 480.0;
    }




    /**
     * Values stored here replace the static defaults key by key, and a later synchronizeSettings
     * replaces them again, so call order decides which value wins.
     */
    public static void loadSettingsFromPrefs(Activity activity){

        try {
            String prefSettingsStr = SkyIDManager.loadSkyIDSettings();

            // An empty string means nothing was saved and the static defaults stay; a null result
            // would throw at equals and be traced by the outer catch.
            if (!prefSettingsStr.equals("")) {

                JSONObject prefSettings = new JSONObject(prefSettingsStr);


                // Each section has its own try, so a broken GlobalSettings section does not stop
                // the channel and services sections from loading.
                try{
                    JSONObject globalSettings = prefSettings.getJSONObject("GlobalSettings");
                    Iterator<String> keys = globalSettings.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        GlobalSettings.put(key, globalSettings.getString(key) );
                    }
                }catch (Exception exception){

                    // StackTrace, Silent
                    Trace.addExceptionTrace("Exception", "settings-loadSettingsFromPrefs-global", exception);

                    exception.printStackTrace();
                }

                try{
                    JSONObject channelSettings = prefSettings.getJSONObject("ChannelSettings");
                    Iterator<String> keys = channelSettings.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        ChannelSettings.put(key, channelSettings.getString(key) );
                    }
                }catch (Exception exception){

                    // StackTrace, Silent
                    Trace.addExceptionTrace("Exception", "settings-loadSettingsFromPrefs-channels", exception);

                    exception.printStackTrace();
                }

                try{
                    JSONObject servicesSettings = prefSettings.getJSONObject("ServicesSettings");
                    Iterator<String> keys = servicesSettings.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        ServicesSettings.put(key, servicesSettings.getString(key) );
                    }
                }catch (Exception exception){

                    // StackTrace, Silent
                    Trace.addExceptionTrace("Exception", "settings-loadSettingsFromPrefs-services", exception);

                    exception.printStackTrace();
                }

            }
        } catch (Exception exception) {

            // StackTrace, Silent
            Trace.addExceptionTrace("Exception", "settings-loadSettingsFromPrefs", exception);

            exception.printStackTrace();
        }

        // Set outside the try, so it runs even when loading fails; a null activity throws here to
        // the caller.
        GlobalSettings.put("applicationID", activity.getPackageName());

    }


    /**
     * Saves only the Global, Channel and Services maps under the section names
     * loadSettingsFromPrefs reads; CoreSettings, TempSettings, NetworksSettings and UserPrams are
     * not saved.
     */
    public static void synchronizePrefsSettings(Activity activity){

        try {
            JSONObject settings = new JSONObject();

            try{
                // A section that fails is traced and left out, and the remaining sections are
                // still saved.
                settings.put("GlobalSettings", new JSONObject(GlobalSettings));
            } catch (Exception exception) {

                // StackTrace, Silent
                Trace.addExceptionTrace("Exception", "settings-synchronizePrefsSettings-global", exception);

                exception.printStackTrace();
            }
            try{
                settings.put("ChannelSettings", new JSONObject(ChannelSettings));
            } catch (Exception exception) {

                // StackTrace, Silent
                Trace.addExceptionTrace("Exception", "settings-synchronizePrefsSettings-channels", exception);

                exception.printStackTrace();
            }
            try{
                settings.put("ServicesSettings", new JSONObject(ServicesSettings));
            } catch (Exception exception) {

                // StackTrace, Silent
                Trace.addExceptionTrace("Exception", "settings-synchronizePrefsSettings-services", exception);

                exception.printStackTrace();
            }

            // getBytes with no argument uses the platform default charset, which is UTF-8 on
            // Android, so the Arabic messages survive the round trip there.
            SkyIDManager.synchronizePrefsSettings(settings.toString().getBytes());

        } catch (Exception exception) {

            // StackTrace, Silent
            Trace.addExceptionTrace("Exception", "settings-synchronizePrefsSettings", exception);

            exception.printStackTrace();
        }
    }



}
