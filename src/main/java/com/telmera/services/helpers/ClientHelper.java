/*
 * Each public call first runs the superclass's authenticate and, only on success, sends one JSON
 * request through send, reporting the outcome to a caller-supplied callback with either a result
 * or an exception. The constructor registers the backend under the name "support" with
 * Configurations, handing it the certificate hash, keystore resource and encrypted keystore
 * password, before setting the auth secret. Failures from authentication, JSON building, the HTTP
 * error listener or a refused body all end in the same callback with success false.
 */
package com.telmera.services.helpers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telmera.networkclient.AbstractNetworkClient;
import com.telmera.networkclient.Configurations;
import com.telmera.networkclient.JSONResponse;
import com.telmera.networkclient.JsonSecuredRequest;
import com.telmera.services.R;
import com.telmera.services.database.ConfigurationItem;
import com.telmera.utils.JSONUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * The app's client of the support backend (address: string resource backend_url): fetches the
 * remote configuration and sends reviews, each after authenticating.
 */
public class ClientHelper extends AbstractNetworkClient {

    /** SHA-1 of the certificate the app is signed with, as Security returns it. */
    private static final String APP_CERTIFICATE_HASH = "34:57:EE:10:81:D5:70:FE:B5:3E:56:6A:E8:7A:EC:31:2C:F4:32:0B";
    /** Password of raw/backend_keystore, DES-encrypted under the secret derived from that hash. */
    private static final String ENCRYPTED_KEYSTORE_PASS = "vUZHszlyRFwWJKWuCw9qbzbtt2m7V80q";
    /** The app's secret on the backend. */
    private static final String AUTH_SECRET = "support-app-secret";

    /**
     * result is true only with a non-null item list; on failure the list is null and e explains
     * why.
     */
    public interface OnConfiguration {
        void callback(boolean result, List<ConfigurationItem> configItems, Exception e);
    }

    public interface OnReview {
        void callback(boolean success, Exception e);
    }

    public ClientHelper(Context context) {
        // The version name may be null when the package lookup fails; it is passed on unchanged.
        super(context, context.getString(R.string.backend_url), getVersionName(context));
        Configurations.getInstance().addConfiguration("support", APP_CERTIFICATE_HASH, mBaseUrl,
                R.raw.backend_keystore, ENCRYPTED_KEYSTORE_PASS);
        setAuthSecret(AUTH_SECRET);
    }

    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public void getConfiguration(final OnConfiguration callback) {
        authenticate(new IAuthenticate() {
            @Override
            public void onResponse(boolean success, String jwt, Exception exception) {
                // A failed authentication without its own exception still yields a non-null
                // exception for the caller.
                if (!success) {
                    callback.callback(false, null, exception != null ? exception : new Exception("Authentication failed"));
                    return;
                }
                // No body for the GET; send appends the path to the base address.
                send(Request.Method.GET, "/configuration", null, new Response.Listener<JSONResponse>() {
                    @Override
                    public void onResponse(JSONResponse response) {
                        List<ConfigurationItem> items = ConfigurationItem.jsonToConfigItems(response);
                        // A response that ConfigurationItem cannot turn into items is reported as
                        // a failure with an Invalid configuration exception.
                        if (items != null) {
                            callback.callback(true, items, null);
                        } else {
                            callback.callback(false, null, new Exception("Invalid configuration"));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error is displayed before the caller hears of it, and is then passed
                        // on as the callback's exception.
                        displayError(error);
                        callback.callback(false, null, error);
                    }
                });
            }
        });
    }

    /**
     * Posts a review; email is null unless the user asks to be contacted.
     */
    public void sendReview(final int rating, final String comment, final String buildVersion,
                           final String email, final OnReview callback) {
        authenticate(new IAuthenticate() {
            @Override
            public void onResponse(boolean success, String jwt, Exception exception) {
                if (!success) {
                    callback.callback(false, exception != null ? exception : new Exception("Authentication failed"));
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("rating", rating);
                    json.put("comment", comment);
                    json.put("build_version", buildVersion);
                    // org.json removes the key when the value is null, so a null email leaves the
                    // field out of the body entirely.
                    json.put("email", email);
                } catch (Exception e) {
                    callback.callback(false, e);
                    return;
                }
                send(Request.Method.POST, "/review", json, new Response.Listener<JSONResponse>() {
                    @Override
                    public void onResponse(JSONResponse response) {
                        // A missing success field counts as false; the server's message, or Review
                        // refused when it has none, becomes the exception.
                        boolean sent = JSONUtils.getBoolean(response, "success", false);
                        callback.callback(sent, sent ? null
                                : new Exception(JSONUtils.getString(response, "message", "Review refused")));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error);
                        callback.callback(false, error);
                    }
                });
            }
        });
    }

    /**
     * The full address is the base plus the path, for example the base followed by /review.
     */
    private void send(int method, String path, JSONObject body, Response.Listener<JSONResponse> listener,
                      Response.ErrorListener errorListener) {
        JsonSecuredRequest request = new JsonSecuredRequest(method, mBaseUrl + path, body, listener, errorListener);
        // Caching is off so each call reaches the server; the timeout comes from the inherited
        // setting.
        request.setShouldCache(false);
        request.setTimeOut(mRequestTimeout);
        getRequestQueue().add(request);
    }
}
