/*
 * Turns a Volley request method number into its HTTP name as text.
 */
package com.telmera.networkclient.utils;

import com.android.volley.Request;

public class VolleyUtils {

    /**
     * The HTTP name of a Volley method number.
     */
    public static String methodToString(int method) {
        switch (method) {
            case Request.Method.GET: return "GET";
            case Request.Method.POST: return "POST";
            case Request.Method.PUT: return "PUT";
            case Request.Method.DELETE: return "DELETE";
            case Request.Method.HEAD: return "HEAD";
            case Request.Method.OPTIONS: return "OPTIONS";
            case Request.Method.TRACE: return "TRACE";
            case Request.Method.PATCH: return "PATCH";
            // Any number without its own case, including Volley's combined get-or-post method,
            // falls back to this label.
            default: return "GET_OR_POST";
        }
    }
}
