/*
 * Stand-in for the ICM server (https://www.cloudmsg.example), which can't be had here: a small
 * HTTPS server on 127.0.0.1:443 that answers the calls IcmServicesHelper makes. It accepts the apps
 * and serves the blobs named in stubs/icm-server.properties, and serves with the self-signed
 * certificate in stubs/icm-server.p12. The tests and the start example start and stop it; surefire
 * points the server's name at this machine (stubs/hosts) and trusts that certificate.
 */
package icm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class IcmServer {

    private static final String URL = "https://www.cloudmsg.example";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final Properties settings = new Properties();
    private final File blobs;
    private final HttpsServer server;
    /** The registered devices: device ID to FCM token. */
    private final Map<String, String> registrations = new ConcurrentHashMap<>();

    private interface Reply {
        String answer(Map<String, String> form) throws Exception;
    }

    public static IcmServer start() throws Exception {
        return new IcmServer(new File(System.getProperty("icm.stubs", "stubs")));
    }

    private IcmServer(File dir) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, "icm-server.properties"))) {
            settings.load(in);
        }
        blobs = new File(dir, "blobs");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "icm-server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve("/api/registerappuser.php", this::register);
        serve("/api/getblobdetails.php", this::blobDetails);
        server.createContext("/blobs/", this::blob);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String register(Map<String, String> form) {
        for (String field : new String[] {"regId", "ApiID", "ApiKey", "ApiSecret", "deviceid", "os", "appid", "sdktype"}) {
            if (form.getOrDefault(field, "").isEmpty())
                return "Details Missing";
        }
        if (!authenticated(form))
            return "Api Authentication Failed";
        registrations.put(form.get("deviceid"), form.get("regId"));
        return "Success";
    }

    private String blobDetails(Map<String, String> form) throws Exception {
        if (!authenticated(form))
            return "Api Authentication Failed";
        String name = settings.getProperty("blob." + form.get("blobid"));
        File file = name == null ? null : new File(blobs, name);
        if (file == null || !file.isFile())
            return "Blob Not Found";
        return new JSONObject()
                .put("blobtype", URLConnection.guessContentTypeFromName(name))
                .put("filename", name)
                .put("fileurl", URL + "/blobs/" + name)
                .put("filesize", file.length())
                .toString();
    }

    private void blob(HttpExchange exchange) throws java.io.IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        try {
            respond(exchange, 200, Files.readAllBytes(new File(blobs, name).toPath()));
        } catch (NoSuchFileException e) {
            respond(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean authenticated(Map<String, String> form) {
        String app = settings.getProperty("app." + form.get("ApiID"));
        return app != null && app.equals(form.get("ApiKey") + "," + form.get("ApiSecret"));
    }

    private void serve(String path, Reply reply) {
        server.createContext(path, exchange -> {
            try {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2)
                        form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                }
                respond(exchange, 200, reply.answer(form).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                respond(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
