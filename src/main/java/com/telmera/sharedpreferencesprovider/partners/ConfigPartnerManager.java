/*
 * Loads the partner list once per process and hands the same instance to every caller. getInstance
 * builds it on the first call from the application context, and the constructor reads the whole
 * raw resource, parses it as a JSON array and adds one ConfigPartner per object. A read or parse
 * failure is only logged, so the list keeps whatever entries were added before it, possibly none.
 */
package com.telmera.sharedpreferencesprovider.partners;

import android.content.Context;

import com.telmera.sharedpreferencesprovider.R;
import com.telmera.utils.LogUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The partner list of res/raw/config_partners: a JSON array of {package_name, certificate_hash}.
 */
public class ConfigPartnerManager {

    private static final String TAG = "ConfigPartnerManager";
    private static ConfigPartnerManager sInstance;

    private final ArrayList<ConfigPartner> mConfigPartners = new ArrayList<>();

    private ConfigPartnerManager(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.config_partners);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            // With the start-of-input delimiter, next() returns the whole stream as one token; an
            // empty resource has no token and parses as an empty array.
            JSONArray partners = new JSONArray(scanner.hasNext() ? scanner.next() : "[]");
            for (int i = 0; i < partners.length(); i++) {
                JSONObject partner = partners.getJSONObject(i);
                mConfigPartners.add(new ConfigPartner(partner.getString("package_name"),
                        partner.getString("certificate_hash")));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Can't read the partner list", e);
        }
    }

    public static synchronized ConfigPartnerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigPartnerManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public ArrayList<ConfigPartner> getConfigPartners() {
        return mConfigPartners;
    }
}
