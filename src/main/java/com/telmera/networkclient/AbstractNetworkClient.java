package com.telmera.networkclient;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telmera.security.Security;
import com.telmera.utils.JSONUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;

import org.json.JSONObject;

/**
 * This client uses Volley httpClient library.
 * The requests are secured with Android Keystore and HTTPS.
 * 
 */
public abstract class AbstractNetworkClient {

    private static final String TAG = "AbstractNetworkClient";

	private static final String KEY_SUCCESS =	"success";
	private static final String KEY_MESSAGE =	"message";
	private static final String KEY_TOKEN_JWT =	"jwt";
	private static final String KEY_EXPIRATION_TIME = "ext";

	protected Context               mContext;
	protected PinningConfiguration	mConfiguration;

	protected String        mBaseUrl;  //NO SLASH at the end
	protected RequestQueue  mRequestQueue;
	protected RequestQueue  mRequestQueueAllowAllCert;
	protected int           mRequestTimeout = 4000;

	private String  mAppVersionName;
	private String  mAuthSecret = null;
    private boolean mAuthVersion2 = true;

	protected VolleyHelper mVolley;
	protected HostnameVerifier mHostnameVerifier;

    protected AbstractNetworkClient(Context ctx, String baseUrl, String appVersionName) {
        mContext = ctx;
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        mAppVersionName = appVersionName;

        // From Android 9 on, the Wiko hostname verifier is used by default
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.setHostnameVerifier(WikoHostnameVerifier.INSTANCE);
        }
    }

    /**
     * Call this method to control the version of the auth method
     * @param enabled : true enables auth2, false fallback on auth 
     */
    public void enableAuthVersion2(boolean enabled) {
        mAuthVersion2 = enabled;
    }

    /**
     * You can pass a custom HostnameVerifier to override the default one
     * @param hostnameVerifier the new hostnameVerifier to use
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        LogUtil.i(TAG, "Set custom Hostname Verifier");
        mHostnameVerifier = hostnameVerifier;
    }

    /**
     * The secret used to generate the authentication URL
     * @param secret application secret of your backend app
     */
    public void setAuthSecret(String secret) {
        mAuthSecret = secret;
    }

	/**
	 * Set the request timeout
	 * @param requestTimeout the request timeout in milli seconds
	 */
	public void setRequestTimeout(int requestTimeout) {
		mRequestTimeout = requestTimeout;
	}

    /**
     * Get or initialize (if necessary) the Volley on-demand Request queue (SSL) that is not pinned:
     * it trusts the platform's certificate authorities
     * @return Volley Request Queue
     */
    public RequestQueue getRequestQueueAllowAllCert() {
	    return getRequestQueue(true);
    }

	/**
	 * Get or initialize (if necessary) the Volley on-demand Request queue (SSL)
	 * @return Volley Request Queue
	 */
	public RequestQueue getRequestQueue() {
		return getRequestQueue(false);
	}

    /**
     * Get or initialize (if necessary) the Volley on-demand Request queue (SSL)
     * @param keepAllCertificates :
     *      true returns the queue trusting the platform's certificate authorities,
     *      false returns the queue using the pinned certificate
     * @return Volley Request Queue
     */
    public RequestQueue getRequestQueue(boolean keepAllCertificates) {
        RequestQueue queue = null;
        try {
            if (!keepAllCertificates && mRequestQueue == null ||
                    keepAllCertificates && mRequestQueueAllowAllCert == null) {

                String hashCertificate = Security.getCertificateSHA1Fingerprint(mContext);
                mConfiguration = Configurations.getInstance().getConfiguration(hashCertificate, mBaseUrl);
                LogUtil.i(TAG, "Configuration = " + mConfiguration.name);
                LogUtil.i(TAG, "BaseUrl = " + mConfiguration.baseURL);

                if (mConfiguration.backwardCompatibility) {
                    hashCertificate = Security.getKeystoreHash(mContext);
                }
                LogUtil.i(TAG, "Hash = " + hashCertificate);

                String secret = Security.encodeBase64(hashCertificate);

                String keystorePass = Security.decryptDES(secret, mConfiguration.encryptedCertificatePass);

                mVolley = VolleyHelper.getInstance(mContext, mConfiguration.pinningCertificate, keystorePass, mAppVersionName);
                if (mHostnameVerifier != null) {
                    mVolley.setHostnameVerifier(mHostnameVerifier);
                }

                if (!keepAllCertificates) {
                    mRequestQueue = mVolley.getRequestQueue();
                    queue = mRequestQueue;
                    mRequestQueue.start();
                } else {
                    mRequestQueueAllowAllCert = mVolley.getRequestQueueAllowAllCert();
                    queue = mRequestQueueAllowAllCert;
                    mRequestQueueAllowAllCert.start();
                }
            } else {
                queue = keepAllCertificates ? mRequestQueueAllowAllCert : mRequestQueue;
            }
        } catch (Exception e) {
            displayError(e);
            throw new IllegalStateException("The request queue could not be set up", e);
        }
        return queue;
    }


	protected String displayError(Exception e) {
		if (e!=null) {
			e.printStackTrace();
			if (e instanceof VolleyError) {
                VolleyError error = (VolleyError)e;
				if (error.networkResponse!=null && error.networkResponse.data!=null) {
                    byte[] htmlBodyBytes = error.networkResponse.data;
                    String txt = new String(htmlBodyBytes, StandardCharsets.UTF_8);
                    LogUtil.e(TAG, txt);
                    return txt;
                }
			}
		}
        return null;
	}

	/**
	 * This method will generate the Json object payload to authenticate your requests
	 * @return json object if success
	 */
	public JSONObject getDefaultParams() throws Exception {
		
		if (mVolley==null) {
			throw new Exception("Please call method getRequestQueue() before!");
		}
		else {
			return mVolley.getJSONObjectAuth();
		}
	}

    /**
     * Get Auth Url with this format : baseUrl/auth/{package}/{secret} v1
     * Get Auth Url with this format : baseUrl/auth2/{package}/{secret}/{lang} v2
     * @param secret secret
     * @return URL with the specific format
     */
    public String getAuthURL(String secret) {
        return getAuthURL(secret, Locale.getDefault().getLanguage().toLowerCase());
    }

	/**
	 * Get Auth Url with this format : baseUrl/auth/{package}/{secret} v1
	 * Get Auth Url with this format : baseUrl/auth2/{package}/{secret}/{lang} v2
	 * @param secret secret
     * @param lang language
	 * @return URL with the specific format
	 */
	public String getAuthURL(String secret, String lang) {
        if (mAuthVersion2) {
            return mBaseUrl + "/auth2/" + mContext.getPackageName() + "/" + secret + "/" + lang;
        } else {
            return mBaseUrl + "/auth/" + mContext.getPackageName() + "/" + secret;
        }
	}

	/**
	 * Initiate the first part of the authentication by sending the URL to initiate communication with Wiko Backend
	 * @param secret the application secret of your backend
     * @param callback response for the authentication
	 * @throws Exception exception
	 */
	public void executeAuthRequest(String secret, final IAuthRequest callback) throws Exception {
		
		if (TextUtils.isEmpty(secret))
			throw new Exception("App secret is mandatory!");
		
		if (TextUtils.isEmpty(mAppVersionName)) {
			throw new Exception("App version name is mandatory!");
		}
		
		final String url = getAuthURL(secret);
		RequestQueue requestQueue = getRequestQueue();

		final JSONObject json = getDefaultParams();
		final JsonSecuredRequest request = new JsonSecuredRequest
            (Request.Method.GET, url, json, new Response.Listener<JSONResponse>() {

                @Override
                public void onResponse(JSONResponse resultJSON) {

                    try {
                        String value = resultJSON.getHeaders().get("X-Challenge");
                        boolean success = JSONUtils.getBoolean(resultJSON, KEY_SUCCESS, false);

                        String id_challenge = JSONUtils.getString(resultJSON, "id_challenge",  null);
                        if (!TextUtils.isEmpty(id_challenge))
                            success = true;

                        if (value!=null) {
                            callback.onResponse(success, new Challenge(value, id_challenge), null);
                        }
                        else {
                            String message = JSONUtils.getString(resultJSON, KEY_MESSAGE, "Unknown error");
                            callback.onResponse(false, null, new Exception(message));
                        }
                    } catch (Exception e) {
                        displayError(e);
                        callback.onResponse(false, null, e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    displayError(error);
                    callback.onResponse(false, null, error);
                }
            });

		request.addHeader("X-App-Version", mAppVersionName);
		request.setShouldCache(false);
		request.setTimeOut(mRequestTimeout);
		
		requestQueue.add(request);	
	}

    /**
     * Get challenge URL with this format : baseURL/challenge/{identifier}
     * @param identifier identifier
     * @return URL with a specific format
     */
    public String getChallengeURL(String identifier) {
        if (!TextUtils.isEmpty(identifier)) {
            return mBaseUrl + "/challenge/" + identifier;
        } else {
            return mBaseUrl + "/challenge";
        }
    }

    /**
	 * Send back the challenge received and authenticate it again with 2FA / 3FA if necessary.
     * @param challenge the challenge as read from the custom header
     * @param callback response for the challenge
	 * @throws Exception exception
	 */
	public void executeChallengeRequest(Challenge challenge, final IChallengeRequest callback) throws Exception {

		if (challenge==null || TextUtils.isEmpty(challenge.value))
			throw new Exception("Challenge is mandatory!");

		LogUtil.i(TAG, "value = " + challenge);

		final RequestQueue requestQueue = getRequestQueue();
        final String url = getChallengeURL(challenge.identifier);
        JSONObject json = getDefaultParams();

		JsonSecuredRequest request = new JsonSecuredRequest
                (Request.Method.POST, url, json, new Response.Listener<JSONResponse>() {

                    @Override
					public void onResponse(JSONResponse resultJSON) {

						try {
                            LogUtil.i(TAG, resultJSON.toString());
							String jwtToken = JSONUtils.getString(resultJSON, KEY_TOKEN_JWT);

							if (jwtToken != null) {
								VolleyHelper.setBearer(url, jwtToken);
								long tokenExpirationTime = JSONUtils.getLong(resultJSON, KEY_EXPIRATION_TIME);
								VolleyHelper.setTokenExpirationTime(url, tokenExpirationTime);
								callback.onResponse(true, jwtToken, null);
							}
							else {
                                String message = JSONUtils.getString(resultJSON, KEY_MESSAGE, "Unknown error");
                                callback.onResponse(false, null, new Exception(message));
							}
						} catch (Exception e) {
                            displayError(e);
                            callback.onResponse(false, null, e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						displayError(error);
						callback.onResponse(false, null, error);
					}
				});

        boolean useIdentifier = !TextUtils.isEmpty(challenge.identifier);
		request.addHeader("X-Challenge-Answer", VolleyHelper.decryptChallenge(mContext, challenge.value, useIdentifier));
		request.addHeader("X-App-Version", mAppVersionName);
		request.setShouldCache(false);
		request.setTimeOut(mRequestTimeout);

		requestQueue.add(request);
	}

    public interface IAuthenticate {
        void onResponse (boolean success, String jwt, Exception exception);
    }

    /**
     * Authenticate your requests, check the bearer token received, if it's expired then start again
     * the full authentication process with the new secret defined in constructor.
     */
    public void authenticate() {
        authenticate(mAuthSecret, null);
    }

    /**
     * Authenticate your requests, check the bearer token received, if it's expired then start again
     * the full authentication process with the new secret defined in constructor.
     * @param callback response for the authentication
     */
    public void authenticate(final IAuthenticate callback) {
        authenticate(mAuthSecret, callback);
    }

    /**
     * Authenticate your requests, check the bearer token received, if it's expired then start again
     * the full authentication process with the specified secret
     * @param secret the app secret
     * @param callback response for the authentication
     */
    public void authenticate(String secret, final IAuthenticate callback) {
        try {
            if (TextUtils.isEmpty(secret)){

                throw new Exception("App secret is mandatory!");
            }
            String authUrl = getAuthURL(secret);
            long expireTime = VolleyHelper.getTokenExpirationTime(authUrl);
            String bearer = VolleyHelper.getBearer(authUrl);

            if (bearer == null || expireTime <= Utils.getTimestampNow()) {
                executeAuthRequest(secret, new IAuthRequest() {
                    @Override
                    public void onResponse(boolean success, Challenge challenge, Exception exception) {
                        if(success && challenge != null) {
                            try {
                                executeChallengeRequest(challenge, new IChallengeRequest() {
                                    @Override
                                    public void onResponse(boolean success, String jwt, Exception exception) {
                                        if (callback != null) {
                                            callback.onResponse(success, jwt, exception);
                                        }
                                    }
                                });
                            } catch(Exception e) {
                                if (callback != null) {
                                    callback.onResponse(false, null, e);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onResponse(success, null, exception);
                            }
                        }
                    }
                });
            } else {
                if(callback != null) {
                    callback.onResponse(true, bearer, null);
                }
            }
        } catch(Exception e) {
            if (callback != null) {
                callback.onResponse(false, null, e);
            }
        }
    }

	/** Interface for the authentication request */
	public interface IAuthRequest {
        /**
         * Response for the authentication
         * @param success the state of the authentication
         * @param challenge the challenge pattern to repeat for authentication
         * @param exception populated if exception
         */
		public void onResponse(boolean success, Challenge challenge, Exception exception);
	}
    /** Interface for the challenge request */
	public interface IChallengeRequest {
        /**
         * Action to call when the challenge request is over
         * @param success state of the authentication
         * @param jwtToken the bearer token
         * @param exception populated if exception
         */
		public void onResponse(boolean success, String jwtToken, Exception exception);
	}

    class Challenge {
        public String value;
        public String identifier;

        public Challenge(String value, String identifier) {
            this.value = value;
            this.identifier = identifier;
        }

        @Override
        public String toString() {
            if (TextUtils.isEmpty(identifier)) {
                return value;
            } else {
                return value + " (ID: " + identifier + ")";
            }
        }
    }
}
