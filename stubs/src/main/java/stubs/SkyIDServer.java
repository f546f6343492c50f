package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the SkyID server and the DGSN sign-in server, on loopback over plain HTTP, and over
 * https as well (httpsUrl), with the JVM's default SSL context: javax.net.ssl.keyStore names the
 * key pair the build makes (build/prepare.sh), and the client trusts it as its trustStore. It reads
 * the multipart forms that skyNet/* sends and keeps every one, by path, for received().
 * - /get_parameters (token validation) is the licence check: it always refuses.
 * - /get_skyid_new_release gives no new core ("SkyIDCore-custom-header" other than "000").
 * - /skyid_sdk_trans (billing) always answers unpaid.
 * - /verify_extracted_data and /skyid_traces store the form and answer with what they stored.
 * - /compare_multi_doc_vs_selfie matches each document's images against the selfie images by
 *   their bytes: a document matches when one of its images is byte for byte a selfie image.
 * - /initiate_sngin_kyc?customer_id=X stands in for the DGSN sign-in page: it issues a new state
 *   for customer X and links to /successful_sngin_kyc?state=<that state>.
 * - /userInfos reads requestData.state from the JSON body and answers {"responseData": ...} with
 *   the user infos added for that state's customer (addUser); 401 for a state it never issued.
 * Start it with start(0) in tests, or run main(port) for the README's run.
 */
public class SkyIDServer {

    private final HttpServer server;
    private final HttpsServer https;
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Map<String, String> customers = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    private SkyIDServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", this::handle);
        // a thread per exchange: a client that opens a connection only for the certificate
        // would otherwise hold the one dispatcher thread
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    public static SkyIDServer start(int port) throws Exception {
        return new SkyIDServer(port);
    }

    public static void main(String[] args) throws Exception {
        SkyIDServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("SkyID stand-in on " + server.url("") + " and " + server.httpsUrl(""));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String httpsUrl(String path) {
        return "https://127.0.0.1:" + https.getAddress().getPort() + path;
    }

    /** Registers the user infos that /userInfos answers for this DGSN customer. */
    public void addUser(String customerId, JSONObject userInfos) {
        users.put(customerId, userInfos);
    }

    /** The forms received on a path, oldest first; a file part is kept as its size in bytes. */
    public List<Map<String, String>> received(String path) {
        return received.getOrDefault(path, Collections.emptyList());
    }

    public void stop() {
        server.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, byte[]> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        Map<String, String> form = new TreeMap<>();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            form.put(part.getKey(), part.getKey().startsWith("file:") ? String.valueOf(part.getValue().length) : new String(part.getValue(), StandardCharsets.UTF_8));
        }
        if (exchange.getRequestURI().getQuery() != null) form.put("query", exchange.getRequestURI().getQuery());
        received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(form);

        JSONObject answer = new JSONObject();
        try {
            switch (path) {
                case "/get_parameters":
                    answer.put("status_code", "401").put("status_label", "TOKEN_NOT_VALID");
                    break;
                case "/get_skyid_new_release":
                    exchange.getResponseHeaders().add("SkyIDCore-custom-header", "001");
                    answer.put("status_code", "001").put("status_label", "NO_NEW_RELEASE");
                    break;
                case "/skyid_sdk_trans":
                    answer.put("status_code", "402").put("status_label", "UNPAID");
                    break;
                case "/verify_extracted_data":
                case "/skyid_traces":
                    answer.put("status_code", "000").put("status_label", "STORED").put("response_data", new JSONObject(form));
                    break;
                case "/compare_multi_doc_vs_selfie":
                    answer = faceMatching(parts);
                    break;
                case "/initiate_sngin_kyc":
                    String state = UUID.randomUUID().toString();
                    customers.put(state, form.get("query").replaceFirst("^customer_id=", ""));
                    send(exchange, 200, "text/html", ("<a href=\"/successful_sngin_kyc?state=" + state + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
                    return;
                case "/userInfos":
                    String customer = customers.get(new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("requestData").getString("state"));
                    if (customer == null || !users.containsKey(customer)) {
                        send(exchange, 401, "text/plain", new byte[0]);
                        return;
                    }
                    answer.put("responseData", users.get(customer));
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject faceMatching(Map<String, byte[]> parts) throws Exception {
        Map<String, List<byte[]>> documents = new LinkedHashMap<>();
        List<byte[]> selfies = new ArrayList<>();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            String name = part.getKey();
            if (!name.startsWith("file:")) continue;
            name = name.substring(5);
            if (name.matches("doc_\\d+_\\d+")) documents.computeIfAbsent(name.substring(0, name.lastIndexOf('_')), k -> new ArrayList<>()).add(part.getValue());
            else selfies.add(part.getValue());
        }
        JSONObject perDocument = new JSONObject();
        boolean all = !documents.isEmpty();
        for (Map.Entry<String, List<byte[]>> document : documents.entrySet()) {
            boolean match = false;
            for (byte[] image : document.getValue())
                for (byte[] selfie : selfies) match |= Arrays.equals(image, selfie);
            all &= match;
            perDocument.put(document.getKey(), new JSONObject().put("response_data", new JSONObject()
                    .put("sky_face_match_decision_code", match ? "000" : "001")
                    .put("sky_face_match_distance", match ? "0.0" : "1.0")
                    .put("sky_face_match_accuracy", match ? "100" : "0")));
        }
        return new JSONObject().put("status_code", "000").put("status_label", "EVERYTHING_IS_OK")
                .put("sky_face_match_decision_code", all ? "000" : "001")
                .put("sky_face_match_decision_label", all ? "MATCH" : "NO_MATCH")
                .put("multi_response_data", perDocument);
    }

    /** Text parts by name; file parts as "file:" + name. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) name = "file:" + name;
            parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
