/*
 * Generates one random token for each configured partner app that is installed with the expected
 * signing certificate. Each token is stored in shared preferences under the partner's exact
 * package name, where EventTrackerReceiver later compares incoming tokens. A token is made once
 * and kept, so repeat calls only add tokens for newly qualifying partners. Any exception is passed
 * to the tracking library and stops the remaining partners.
 */
package com.telmera.services.tracker;

import android.content.Context;

import com.telmera.security.Security;
import com.telmera.sharedpreferencesprovider.SharedPreferencesProvider;
import com.telmera.sharedpreferencesprovider.partners.ConfigPartner;
import com.telmera.sharedpreferencesprovider.partners.ConfigPartnerManager;
import com.telmera.utils.LogUtil;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;

@SuppressWarnings({"unused", "JavaDoc"})
public class TokenHelper {
    private static final String TAG = "TokenHelper";
    private static final String SALT_N_PEPA = "Shoop";

    public static void initTokens(Context context) {
        try {
            if (context == null) {
                LogUtil.e(TAG, "The context is null!");
                return;
            }
            ConfigPartnerManager configPartnerManager = ConfigPartnerManager.getInstance(context);
            ArrayList<ConfigPartner> configPartnerList = configPartnerManager.getConfigPartners();
            if (configPartnerList != null && !configPartnerList.isEmpty()) {
                //Iterate over partner list
                for (ConfigPartner configPartner : configPartnerList) {
                    //Check if package installed
                    boolean isInstalled = isInstalled(context, configPartner);
                    if (!isInstalled) {
                        LogUtil.w(TAG, configPartner.getPackageName() + " (SHA1 " + configPartner.getCertificateHash() + ") not exists no this device!");
                        continue;
                    }
                    String packageName = configPartner.getPackageName();
                    // Wildcard names are rejected because the token is stored and looked up under
                    // one literal package name.
                    if (packageName.startsWith("*") || packageName.endsWith("*")) {
                        LogUtil.e(TAG, "The alias (*) is not authorized for Token system! Please define the exact package name.");
                        continue;
                    }
                    //Check if token already generated
                    boolean hasToken = hasToken(context, packageName);
                    if (!hasToken) {
                        //Generate Token
                        StringBuilder sb = new StringBuilder();
                        sb.append(packageName)
                                .append(SALT_N_PEPA)            //Add Salt
                                .append(configPartner.getCertificateHash())    //Add Fingerprint
                                .append(Security.randomUUID());     //Add Random factor
                        byte[] sha = Security.digestSHA1(sb.toString());
                        String token = Security.encodeBase64(sha).trim();
                        //Stored under the package name
                        SharedPreferencesProvider.getInstance(context).putString(packageName, token);
                        LogUtil.i(TAG, "Token " + packageName + " generated");
                    } else {
                        LogUtil.d(TAG, packageName + " has already a existing token");
                    }
                }
            } else {
                LogUtil.w(TAG, "There is no Token to generate for Partner!");
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    // True only when the package is installed and its signing certificate SHA-1, with colons
    // removed, equals the configured hash ignoring case, e.g. "AB:CD:..." matches "abcd...". A
    // null fingerprint counts as not installed.
    private static boolean isInstalled(Context context, ConfigPartner configPartner) {
        boolean isInstalled = false;
        if (Utils.isPackageInstalled(context, configPartner.getPackageName())) {
            //Check Fingerprint
            String fingerPrint = Security.getCertificateSHA1Fingerprint(context, configPartner.getPackageName());
            if (fingerPrint != null) {
                fingerPrint = fingerPrint.replace(":", "");
                isInstalled = fingerPrint.equalsIgnoreCase(configPartner.getCertificateHash());
            }
        }
        return isInstalled;
    }

    // Any stored value, even an empty string, counts as an existing token; only an absent key
    // gives null.
    private static boolean hasToken(Context context, String packageName) {
        String token = SharedPreferencesProvider.getInstance(context).getString(packageName, null);
        return token != null;

    }
}
