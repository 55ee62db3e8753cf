/*
 * A Volley request whose result is a JSONResponse holding the parsed body with the HTTP headers
 * and status code. Each instance gets a random identifier at construction that tags its request
 * and response log blocks, so the two can be paired in the log. Custom headers gathered by
 * addHeader are merged with the base headers in getHeaders and handed to
 * VolleyHelper.getSecuredHeader, whose result is what gets sent. The retry policy starts at a 10
 * second timeout and setTimeOut replaces it.
 */
package com.telmera.networkclient;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.telmera.networkclient.utils.VolleyUtils;
import com.telmera.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class JsonSecuredRequest extends JsonRequest<JSONResponse> {
	
	private static String TAG = "JsonSecuredRequest";
	
	/**
	 * Initial timeout in milliseconds, 10 * 1000 = 10000; with Volley's default backoff multiplier
	 * of 1, a retry waits 10000 + 10000 = 20000.
	 */
	private static final int RETRY_POLICY_TIME_OUT = 10 * 1000;

	private String mIdentifier;

    private void initIdentifier() {
        mIdentifier = UUID.randomUUID().toString();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

	/**
	 * Created lazily by addHeader or getHeaders; the constructor's dump calls getHeaders, so the
	 * map already exists once construction ends.
	 */
	protected HashMap<String, String> mXHeaders;

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    @Override
    protected void deliverResponse(JSONResponse response) {
        super.deliverResponse(response);
    }

	/**
	 * Create the secured request with a Json Body
	 * @param method method GET, PUT, POST, DELETE
	 * @param url url string
	 * @param jsonRequest json body or null for GET, DELETE
	 * @param listener listener for onResponse
	 * @param errorListener errorListener errorListener for the response
	 */
	public JsonSecuredRequest(int method, String url, JSONObject jsonRequest,
                              Response.Listener<JSONResponse> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
		initIdentifier();
		setRetryPolicy(new DefaultRetryPolicy(RETRY_POLICY_TIME_OUT, 
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Must follow initIdentifier, since the dump logs the identifier; it also calls
        // getHeaders, so VolleyHelper.getSecuredHeader already runs here, before any header the
        // caller adds later with addHeader.
        dumpRequest(method, url, jsonRequest);
	}

	/**
	 * Create the secured request
	 * @param url url string
	 * @param jsonRequest json body or null for GET, DELETE
	 * @param listener listener for onResponse
	 * @param errorListener errorListener errorListener for the response
	 */
	public JsonSecuredRequest(String url, JSONObject jsonRequest, Response.Listener<JSONResponse> listener, Response.ErrorListener errorListener) {
		// The method follows the body: null gives GET and any object gives POST, so passing an
		// empty JSONObject yields a POST with the body "{}".
		this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest, listener, errorListener);
		setRetryPolicy(new DefaultRetryPolicy(RETRY_POLICY_TIME_OUT, 
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}
	
	/**
	 * readLine strips line terminators and lines are appended with no separator, so "a\nb" comes
	 * back as "ab"; bytes are decoded with the platform default charset, and data that is not gzip
	 * raises an IOException for the caller.
	 */
	protected String unzipResponse(NetworkResponse response) throws IOException {
		String unzipped = "";
		StringBuilder unzippedStrBuilder = new StringBuilder();
		try {
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(response.data));
			InputStreamReader isr = new InputStreamReader(gis);
			BufferedReader bufferedReader = new BufferedReader(isr);	
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				unzippedStrBuilder.append(line);
			}
			isr.close();
			bufferedReader.close();
			gis.close();
			unzipped = unzippedStrBuilder.toString();
		} catch (IOException e) {
			throw e;
		}
		return unzipped;
	}

	@Override
	protected Response<JSONResponse> parseNetworkResponse(NetworkResponse response) {
		try {
			if(response != null && response.data != null) {
				// The charset is taken from the Content-Type header, with utf-8 when none is
				// given.
				String jsonString = new String(
					response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

				// A body that is not a JSON object, an empty one included, throws here and the
				// catch below turns it into a ParseError for the error listener.
				JSONResponse json = new JSONResponse(jsonString, response.headers, response.statusCode);
                dumpResponse(response, json);
				return Response.success(json,
					HttpHeaderParser.parseCacheHeaders(response));
			}
			dumpResponse(response, null);
			return null;
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}


	/**
	 * Also drops base headers that an earlier getHeaders call merged into the map; the next
	 * getHeaders call merges them again.
	 */
	public void clearHeaders () {
		if (mXHeaders!=null)
			mXHeaders.clear();
	}

	public void addHeader(String key, String value) {
		if (mXHeaders==null)
			mXHeaders = new HashMap<>();
		mXHeaders.put(key, value);
	}
	
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
    	
    	// putAll runs on every call and writes into the stored map, so a base header with the same
    	// name as a custom one overwrites the custom value, and the stored map itself, not a copy,
    	// goes to VolleyHelper.
    	if (mXHeaders==null)
			mXHeaders = new HashMap<>();

    	// add request headers
    	mXHeaders.putAll(super.getHeaders());
    	
    	return VolleyHelper.getSecuredHeader(this, mXHeaders);
    }
    
    /**
     * Replaces the whole retry policy while keeping Volley's default retry count and backoff;
     * setTimeOut(4000) gives 4000 ms for the first attempt. The policy is returned so the caller
     * can read it.
     */
    public DefaultRetryPolicy setTimeOut(int timeOut) {
    	DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeOut, 
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    	setRetryPolicy(retryPolicy);
    	return retryPolicy;
    }

    /**
     * Display the content of the request
     * @param method method type of the Request
     * @param url url of the request
     * @param jsonRequest body request
     */
    private void dumpRequest(int method, String url, JSONObject jsonRequest) {
        try {
            LogUtil.i(TAG, "----------------- START REQUEST " + getIdentifier() + " -----------------");

            LogUtil.i(TAG, " - Method: " + VolleyUtils.methodToString(method) + " " + url);

            LogUtil.i(TAG, " - Headers: ");
            Map<String, String> headers = this.getHeaders();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    LogUtil.i(TAG, "\t\t[" + key + "] = " + headers.get(key));
                }
            } else {
                LogUtil.i(TAG, "\t[NULL]");
            }
            LogUtil.i(TAG, " - Body length " + (getBody() != null ? getBody().length : 0) + "");

            if (jsonRequest != null) {
                LogUtil.i(TAG, " - Body JSON: \n" + jsonRequest.toString(4));
            } else {
                LogUtil.i(TAG, " - Body JSON: [NULL]");
            }
            LogUtil.i(TAG, "----------------- END REQUEST " + getIdentifier() + " -----------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display the result of the request
     * @param response response
     * @param jsonResponse parsed response
     */
    private void dumpResponse(NetworkResponse response, JSONResponse jsonResponse)  {

        // Failures are printed and dropped so that logging cannot turn an already parsed response
        // into a ParseError in parseNetworkResponse.
        try {
            LogUtil.i(TAG, "----------------- START RESPONSE " + getIdentifier() + " -----------------");

            LogUtil.i(TAG, " - Method: " + VolleyUtils.methodToString(getMethod()) + " " + getUrl());

            if (response != null) {

                LogUtil.i(TAG, " - Response length: " + (response.data!=null?response.data.length:0));
            }

            if (jsonResponse != null) {
                LogUtil.i(TAG, " - Response JSON: \n" + jsonResponse.toString(4));
            } else {
                LogUtil.i(TAG, " - Response JSON: [NULL]");
            }
            LogUtil.i(TAG, "----------------- END RESPONSE " + getIdentifier() + " -----------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
