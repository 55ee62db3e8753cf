/*
 * Parses a response body as a JSON object and keeps the HTTP status code and header map beside it,
 * so one object gives fields, headers and status.
 */
package com.telmera.networkclient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONResponse extends JSONObject {

	private Map<String, String> mHeaders;
    private int mStatusCode;

    public JSONResponse(String value, Map<String,String> headers, int statusCode) throws JSONException {
		super(new JSONTokener(value));
        this.mStatusCode = statusCode;
		this.mHeaders = headers;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}
	
}
