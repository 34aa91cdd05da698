// Stand-in for the app's servers (files.example, content.example, submit.example), run on this
// machine inside the tests' JVM and the start command; see the class comment and README.md.
package com.peldevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app talks to, answering on this machine (stubs/hosts points
 * their names at 127.0.0.1):
 * - files.example: the benchmark content that DownLoadUtil downloads, from stubs/files;
 * - content.example: the pages that ActiveIdleService downloads and the video that the network
 *   mode streams, from stubs/pages;
 * - submit.example, over HTTPS with the key in stubs/submit.p12: takes result submissions
 *   (a form whose field json holds the JSON, URL-encoded), keeps each one that holds the submitter, the email and the scores,
 *   and answers its returnCode.
 */
public class StubServers {

    public static final File STUBS = new File("stubs");
    private static final String FILES_BASE = "/benchmarkxprt/peldevik/2014/";
    private static final String SUBMIT_PATH = "/benchmarkxprt/api/submit.php";
    private static HttpServer http;
    private static HttpsServer https;
    /** Each submission that was accepted, as the JSON it carried. */
    public static final List<String> submissions = new ArrayList<>();

    public static synchronized void start() throws Exception {
        if (http != null)
            return;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StubServers::serveFile);
        http.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(STUBS, "submit.p12"))) {
            keys.load(in, "peldevik".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "peldevik".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext(SUBMIT_PATH, StubServers::submit);
        https.start();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        File root = null;
        if (host.equals("files.example") && path.startsWith(FILES_BASE)) {
            root = new File(STUBS, "files");
            path = path.substring(FILES_BASE.length());
        } else if (host.equals("content.example")) {
            root = new File(STUBS, "pages");
        }
        File file = root == null ? null : new File(root, path);
        if (file == null || !file.isFile()
                || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            answer(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void submit(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        // a form post: fields split at '&', each value URL-decoded
        String text = null;
        for (String field : body.toString(StandardCharsets.UTF_8.name()).split("&"))
            if (field.startsWith("json="))
                text = URLDecoder.decode(field.substring("json=".length()), StandardCharsets.UTF_8.name());
        String error = null;
        if (!exchange.getRequestMethod().equals("POST") || text == null) {
            error = "expected a POST of the form field json";
        } else {
            try {
                JSONObject json = new JSONObject(text);
                JSONObject scores = json.getJSONObject("scores");
                if (json.optString("Submitter").trim().isEmpty() || json.optString("Email").trim().isEmpty())
                    error = "submitter and email are required";
                else if (!scores.has("BatteryLife") || !scores.has("PerformanceScore"))
                    error = "scores are missing";
            } catch (JSONException e) {
                error = "not valid JSON: " + e.getMessage();
            }
        }
        JSONObject reply = new JSONObject();
        try {
            if (error == null) {
                synchronized (submissions) {
                    submissions.add(text);
                }
                reply.put("returnCode", "success");
            } else {
                reply.put("returnCode", "error");
                reply.put("message", error);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        answer(exchange, 200, "application/json", reply.toString());
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
