/*
 * Keeps one process-wide helper with two Volley queues that are built on first use and differ only
 * in the trust material behind their TLS socket factory. It also keeps two static maps, keyed by
 * host, of bearer tokens and their expiry times, which every instance shares. Callers get the
 * helper through getInstance, may install a hostname verifier, and then ask for a queue. The
 * verifier is read each time a connection opens, so setting it after a queue exists still reaches
 * later connections. Auth code builds its body with getJSONObjectAuth, answers challenges with
 * decryptChallenge and stores tokens with setBearer, which getSecuredHeader reads back by host.
 */
package com.telmera.networkclient;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.telmera.security.Security;
import com.telmera.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Builds the Volley queues of the network client (pinned to the certificate of a raw PKCS12
 * keystore, or trusting the platform's certificate authorities) and keeps the bearer token of
 * each backend host.
 */
public class VolleyHelper {

    private static final String TAG = "VolleyHelper";

    /**
     * Replaced, not updated, when getInstance sees another pinning resource or password; the old
     * instance's queues are then no longer returned.
     */
    private static VolleyHelper sInstance;
    /**
     * Keyed by host only, so every path and port on one host shares a token; being static, the
     * tokens survive when the singleton is replaced.
     */
    private static final Map<String, String> sBearers = new HashMap<>();
    private static final Map<String, Long> sTokenExpirationTimes = new HashMap<>();

    private final Context mContext;
    private final int mPinningCertificate;
    private final String mKeystorePass;
    private final String mAppVersionName;
    private HostnameVerifier mHostnameVerifier;
    private RequestQueue mRequestQueue;
    private RequestQueue mRequestQueueAllowAllCert;

    private VolleyHelper(Context context, int pinningCertificate, String keystorePass, String appVersionName) {
        // Kept as the application context so the singleton does not hold on to whatever activity
        // or service built it.
        mContext = context.getApplicationContext();
        mPinningCertificate = pinningCertificate;
        mKeystorePass = keystorePass;
        mAppVersionName = appVersionName;
    }

    public static synchronized VolleyHelper getInstance(Context context, int pinningCertificate,
                                                        String keystorePass, String appVersionName) {
        // A changed app version alone keeps the existing instance, so its auth body goes on
        // reporting the version it was first built with.
        if (sInstance == null || sInstance.mPinningCertificate != pinningCertificate
                || !sInstance.mKeystorePass.equals(keystorePass)) {
            sInstance = new VolleyHelper(context, pinningCertificate, keystorePass, appVersionName);
        }
        return sInstance;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        mHostnameVerifier = hostnameVerifier;
    }

    /**
     * The queue whose HTTPS trusts only the certificate of the pinning keystore.
     */
    public RequestQueue getRequestQueue() throws Exception {
        // Built on first use only; if loading the keystore throws, the field stays null and the
        // next call tries again.
        if (mRequestQueue == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The raw resource is read with the password given to getInstance; a wrong password
            // makes load throw and no queue is cached.
            try (InputStream in = mContext.getResources().openRawResource(mPinningCertificate)) {
                keyStore.load(in, mKeystorePass.toCharArray());
            }
            mRequestQueue = newQueue(keyStore);
        }
        return mRequestQueue;
    }

    /**
     * The queue that is not pinned: its HTTPS trusts the platform's certificate authorities.
     */
    public RequestQueue getRequestQueueAllowAllCert() throws Exception {
        if (mRequestQueueAllowAllCert == null) {
            mRequestQueueAllowAllCert = newQueue(null);
        }
        return mRequestQueueAllowAllCert;
    }

    /**
     * A queue whose HTTPS trusts the certificates of the given keystore, or the platform's
     * certificate authorities for null.
     */
    private RequestQueue newQueue(KeyStore trusted) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // With a keystore, trust is limited to its certificates; with null, the factory falls back
        // to the platform's default trust store.
        factory.init(trusted);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        sslContext.init(null, factory.getTrustManagers(), null);
        final SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        // The null first argument means no URL rewriting; the socket factory applies to HTTPS
        // connections.
        return Volley.newRequestQueue(mContext, new HurlStack(null, socketFactory) {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                // Read per connection rather than captured when the queue is built; when unset,
                // the connection keeps its default hostname check.
                if (connection instanceof HttpsURLConnection && mHostnameVerifier != null) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(mHostnameVerifier);
                }
                return connection;
            }
        });
    }

    /**
     * The body of the auth requests: the app's package and version.
     */
    public JSONObject getJSONObjectAuth() throws Exception {
        JSONObject json = new JSONObject();
        json.put("package", mContext.getPackageName());
        json.put("version", mAppVersionName);
        return json;
    }

    /**
     * The answer to the backend's challenge: the challenge decrypted under the secret derived
     * from the app's signing certificate.
     */
    public static String decryptChallenge(Context context, String value, boolean useIdentifier) throws Exception {
        LogUtil.i(TAG, "decryptChallenge " + (useIdentifier ? "with" : "without") + " identifier");
        // The secret is the Base64 of the fingerprint text, for example the UTF-8 bytes of
        // "AB:CD:...", and decryptDES hashes that again to get its key.
        String secret = Security.encodeBase64(Security.getCertificateSHA1Fingerprint(context));
        return Security.decryptDES(secret, value);
    }

    /**
     * The given headers, plus the bearer held for the request's host.
     */
    public static Map<String, String> getSecuredHeader(Request<?> request, Map<String, String> headers) {
        // Copies the caller's map so the request's own headers are not changed; an existing
        // Authorization entry is overwritten when a bearer is held.
        Map<String, String> secured = new HashMap<>(headers);
        String bearer = getBearer(request.getUrl());
        if (bearer != null) {
            secured.put("Authorization", "Bearer " + bearer);
        }
        return secured;
    }

    public static synchronized void setBearer(String url, String bearer) {
        sBearers.put(host(url), bearer);
    }

    public static synchronized String getBearer(String url) {
        return sBearers.get(host(url));
    }

    public static synchronized void setTokenExpirationTime(String url, long expirationTime) {
        sTokenExpirationTimes.put(host(url), expirationTime);
    }

    public static synchronized long getTokenExpirationTime(String url) {
        Long time = sTokenExpirationTimes.get(host(url));
        // 0 means no time was stored for that host.
        return time == null ? 0 : time;
    }

    private static String host(String url) {
        // A string that is not a parseable URL is used whole as its own key, so set and get still
        // pair up for the same string.
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return url;
        }
    }
}
