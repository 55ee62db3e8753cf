/*
 * Defines the ConfigurationItem row stored by Room and converts JSON configuration into such rows.
 * jsonToConfigItems walks the configs array of a response and builds each entry with
 * jsonToConfigItem. That method fills section, country code, value and enabled but leaves id at 0,
 * so insertion assigns a new key.
 */
package com.telmera.services.database;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.telmera.networkclient.JSONResponse;
import com.telmera.utils.JSONUtils;
import com.telmera.utils.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@Entity
public class ConfigurationItem {

    private static final String TAG = "ConfigurationItem";

    //Modules identifiers
    public static final String MODULE_FAQS = "faqs";
    public static final String MODULE_CHAT = "chat";
    public static final String MODULE_MAILS = "mails";
    public static final String MODULE_PHONES = "phones";
    public static final String MODULE_TICKETS = "tickets";
    public static final String MODULE_REVIEW = "review";
    public static final String MODULE_USER_GUIDES = "user_guides";
    public static final String MODULE_SHOP = "online_shopping";

    /**
     * With autoGenerate, an unsaved item keeps the default 0, which the insert statement treats as
     * having no key.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    @Nullable
    @ColumnInfo(name = "section")
    public String section;

    @Nullable
    @ColumnInfo(name = "country_code")
    public String countryCode;

    @Nullable
    @ColumnInfo(name = "value")
    public String value;

    @ColumnInfo(name = "enabled")
    public boolean enabled;

    public static ArrayList<ConfigurationItem> jsonToConfigItems(JSONResponse response) {
        try {
            final JSONArray jsonConfigs = response.getJSONArray("configs");
            final ArrayList<ConfigurationItem> ret = new ArrayList<>();
            for (int i = 0 ; i < jsonConfigs.length() ; i++) {
                final ConfigurationItem configItem = jsonToConfigItem(jsonConfigs.getJSONObject(i));
                // Entries rejected by jsonToConfigItem are dropped, so the result can be shorter
                // than the array.
                if(configItem != null) ret.add(configItem);
            }
            return ret;
        } catch (Exception e) {
            // Any exception, including a non-object array entry, discards everything parsed so far
            // and returns null. Callers must therefore handle null separately from an empty list.
            LogUtil.e(TAG, "jsonToConfigItems: ", e);
            return null;
        }
    }

    public static ConfigurationItem jsonToConfigItem(JSONObject jsonConfig) {
        // A null object yields null, which jsonToConfigItems skips.
        if(jsonConfig == null) return null;
        ConfigurationItem configItem;
        try {
            configItem = new ConfigurationItem();
            configItem.section = JSONUtils.getString(jsonConfig, "section");
            configItem.countryCode = JSONUtils.getString(jsonConfig, "country_code");
            configItem.value = JSONUtils.getString(jsonConfig, "value");
            configItem.enabled = JSONUtils.getBoolean(jsonConfig, "enabled");
        } catch (Exception e) {
            // A failure reading any field yields null for the whole item rather than a partly
            // filled one.
            LogUtil.e(TAG, "jsonToConfigItem: ", e);
            configItem = null;
        }
        return configItem;
    }

}
