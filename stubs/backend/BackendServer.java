/*
 * Stand-in for the support backend that the app talks to (the real one can't be had here): an
 * HTTPS server on this machine, with its own key and a certificate for localhost
 * (server.p12, which res/raw/backend_keystore trusts). It serves the apps and configuration rows
 * of a data file (backend-data.json) and appends the reviews it gets to a file, one JSON line each.
 *
 *   GET  /auth2/{package}/{secret}/{lang}, /auth/{package}/{secret}: a challenge, DES-encrypted
 *        under the secret derived from the app's certificate hash, in the X-Challenge header
 *   POST /challenge/{id}, /challenge: the decrypted challenge in X-Challenge-Answer gets a JWT
 *   GET  /configuration, POST /review: with a valid, unexpired bearer
 *
 * Run alone: java -cp <classes and org.json> backend.BackendServer <port> [data file] [reviews file]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {

    public static final File DIRECTORY = new File("stubs/backend");
    private static final String KEYSTORE_PASSWORD = "backend-stub";

    private final JSONObject mData;
    private final File mReviews;
    private final long mTokenLifetimeSeconds;
    /** The key the tokens are signed with; it outlives a restart, as a deployed backend's does. */
    private static final byte[] SIGNING_KEY = new byte[32];
    /** Challenges waiting for their answer: id to plain text. */
    private final Map<String, String> mChallenges = new ConcurrentHashMap<>();
    private HttpsServer mServer;

    static {
        new SecureRandom().nextBytes(SIGNING_KEY);
    }

    public BackendServer(File dataFile, File reviewsFile, long tokenLifetimeSeconds) throws Exception {
        mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        mReviews = reviewsFile;
        mTokenLifetimeSeconds = tokenLifetimeSeconds;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File data = new File(args.length > 1 ? args[1] : DIRECTORY + "/backend-data.json");
        File reviews = new File(args.length > 2 ? args[2] : "target/reviews.jsonl");
        new BackendServer(data, reviews, 3600).start(port);
        System.out.println("Backend stand-in on https://localhost:" + port);
    }

    public void start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIRECTORY, "server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && (path[0].equals("auth2") && path.length == 4 || path[0].equals("auth") && path.length == 3)) {
                auth(exchange, path[1], path[2], path[0].equals("auth2"));
            } else if ("POST".equals(method) && path[0].equals("challenge") && path.length <= 2) {
                challenge(exchange, path.length == 2 ? path[1] : null);
            } else if (!hasValidBearer(exchange)) {
                reply(exchange, 401, new JSONObject().put("success", false).put("message", "Invalid or expired token"));
            } else if ("GET".equals(method) && path[0].equals("configuration")) {
                reply(exchange, 200, new JSONObject().put("configs", mData.getJSONArray("configs")));
            } else if ("POST".equals(method) && path[0].equals("review")) {
                review(exchange, body);
            } else {
                reply(exchange, 404, new JSONObject().put("success", false).put("message", "Not found"));
            }
        } catch (Exception e) {
            try {
                reply(exchange, 500, new JSONObject().put("success", false).put("message", String.valueOf(e)));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    private void auth(HttpExchange exchange, String packageName, String secret, boolean withIdentifier) throws Exception {
        JSONObject app = findApp(packageName, secret);
        if (app == null) {
            reply(exchange, 401, new JSONObject().put("success", false).put("message", "Unknown application or secret"));
            return;
        }
        String id = UUID.randomUUID().toString();
        String challenge = UUID.randomUUID().toString();
        mChallenges.put(id, challenge);
        exchange.getResponseHeaders().set("X-Challenge", encryptDES(app.getString("certificate_hash"), challenge));
        JSONObject body = new JSONObject().put("success", true);
        reply(exchange, 200, withIdentifier ? body.put("id_challenge", id) : body);
    }

    private JSONObject findApp(String packageName, String secret) throws Exception {
        JSONArray apps = mData.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("package").equals(packageName) && app.getString("secret").equals(secret)) {
                return app;
            }
        }
        return null;
    }

    /** v2 answers the challenge of the given id; v1, having no id, any challenge still waiting. */
    private void challenge(HttpExchange exchange, String id) throws Exception {
        String answer = exchange.getRequestHeaders().getFirst("X-Challenge-Answer");
        boolean right = false;
        for (Map.Entry<String, String> entry : mChallenges.entrySet()) {
            if ((id == null || entry.getKey().equals(id)) && entry.getValue().equals(answer)) {
                right = mChallenges.remove(entry.getKey()) != null;
                break;
            }
        }
        if (!right) {
            reply(exchange, 401, new JSONObject().put("success", false).put("message", "Wrong challenge answer"));
            return;
        }
        long expiry = System.currentTimeMillis() / 1000 + mTokenLifetimeSeconds;
        String header = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = base64Url(new JSONObject().put("exp", expiry).toString().getBytes(StandardCharsets.UTF_8));
        String jwt = header + "." + payload + "." + sign(header + "." + payload);
        reply(exchange, 200, new JSONObject().put("jwt", jwt).put("ext", expiry));
    }

    private boolean hasValidBearer(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String[] parts = authorization.substring(7).split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(), parts[2].getBytes())) {
            return false;
        }
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return payload.getLong("exp") > System.currentTimeMillis() / 1000;
    }

    private void review(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject line = new JSONObject();
        for (String key : new String[]{"rating", "comment", "build_version", "email"}) {
            line.put(key, posted.opt(key));
        }
        synchronized (this) {
            try (FileWriter writer = new FileWriter(mReviews, true)) {
                writer.write(line + "\n");
            }
        }
        reply(exchange, 200, new JSONObject().put("success", true));
    }

    /** The app's side decrypts with Security.decryptDES: key = first 8 bytes of SHA-1(Base64(hash)). */
    private static String encryptDES(String certificateHash, String plain) throws Exception {
        String secret = Base64.getEncoder().encodeToString(certificateHash.getBytes(StandardCharsets.UTF_8));
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(secret.getBytes(StandardCharsets.UTF_8)), 8);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
        return base64Url(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
