/*
 * Content provider whose creation sets up the base preferences provider, turns debug logging off
 * and then generates partner tokens through TokenHelper, so the tokens are ready when the app
 * process starts.
 */
package com.telmera.services.tracker;

import com.telmera.sharedpreferencesprovider.SharedPreferencesProvider;
import com.telmera.utils.LogUtil;

@SuppressWarnings("unused")
public class TokenProvider extends SharedPreferencesProvider {

    @Override
    public boolean onCreate() {
        super.onCreate();
        LogUtil.setBuildConfigDebug(false);
        TokenHelper.initTokens(getContext());
        return true;
    }

}
