/*
 * Writes and cache reads run on one static single-thread executor shared by all instances, so they
 * run one after another in the order submitted, and each completion callback is posted to the main
 * looper. The has and get methods instead query Room synchronously on the calling thread, which
 * the builder permits through allowMainThreadQueries. Each lookup finds one section's item for one
 * country and treats a disabled item as absent. isInitialized reports whether a save finished or a
 * cache load found rows.
 */
package com.telmera.services.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.room.Room;

import com.telmera.services.database.AppDatabase;
import com.telmera.services.database.ConfigurationDao;
import com.telmera.services.database.ConfigurationItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the fetched configuration in the Room database and answers, per country, which home
 * entries are enabled and with what value.
 */
public class ConfigurationHelper {

    private static final String DATABASE_NAME = "configuration.db";
    /**
     * Static, so saves and loads from different instances also queue behind each other.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final AppDatabase mDatabase;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the executor thread and read by callers; once true it is never reset to false.
     */
    private boolean mInitialized = false;

    public interface OnSaved {
        void finished();
    }

    public interface OnCacheLoaded {
        void finished();
    }

    public ConfigurationHelper(Context context) {
        // Every instance builds its own database object on the same file name.
        mDatabase = Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME)
                .allowMainThreadQueries()
                .build();
    }

    /**
     * Replaces the stored rows with the given items off the main thread, then calls back on it.
     */
    public void saveConfiguration(final List<ConfigurationItem> items, final OnSaved callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ConfigurationDao dao = mDatabase.configurationDao();
                // Clearing and inserting in one transaction means a reader sees either the old
                // rows or the new ones, never a half-replaced table.
                mDatabase.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        for (ConfigurationItem item : dao.getAll()) {
                            dao.delete(item);
                        }
                        // An empty list leaves the table empty, yet the helper still counts as
                        // initialized below.
                        dao.insertAll(items.toArray(new ConfigurationItem[0]));
                    }
                });
                // Reached only after the transaction returns; if it throws, the flag is not set
                // and the callback is never posted.
                mInitialized = true;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.finished();
                    }
                });
            }
        });
    }

    /**
     * Reads the stored rows off the main thread, then calls back on it; a non-empty cache
     * initializes the configuration.
     */
    public void loadConfigurationFromCache(final OnCacheLoaded callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // An empty table leaves the flag as it was rather than clearing it.
                if (!mDatabase.configurationDao().getAll().isEmpty()) {
                    mInitialized = true;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.finished();
                    }
                });
            }
        });
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /** The country's item of the section when it is enabled, else null. */
    private ConfigurationItem enabledItem(String section, String countryCode) {
        // One query per call, so hasSectionContactUs can run up to four of them.
        ConfigurationItem item = mDatabase.configurationDao().findModule(section, countryCode);
        // A stored but disabled item answers the same as a missing one.
        return item != null && item.enabled ? item : null;
    }

    private String getValue(String section, String countryCode) {
        ConfigurationItem item = enabledItem(section, countryCode);
        // Null for a missing or disabled item, and also for an enabled item whose value is null.
        return item != null ? item.value : null;
    }

    private boolean has(String section, String countryCode) {
        return enabledItem(section, countryCode) != null;
    }

    public boolean hasFAQ(String countryCode) {
        return has(ConfigurationItem.MODULE_FAQS, countryCode);
    }

    public String getUrlFAQ(String countryCode) {
        return getValue(ConfigurationItem.MODULE_FAQS, countryCode);
    }

    public boolean hasUserGuide(String countryCode) {
        return has(ConfigurationItem.MODULE_USER_GUIDES, countryCode);
    }

    public String getUrlUserGuide(String countryCode) {
        return getValue(ConfigurationItem.MODULE_USER_GUIDES, countryCode);
    }

    public boolean hasSupportPhoneNumber(String countryCode) {
        return has(ConfigurationItem.MODULE_PHONES, countryCode);
    }

    public String getSupportPhoneNumber(String countryCode) {
        return getValue(ConfigurationItem.MODULE_PHONES, countryCode);
    }

    /**
     * Chat has no value getter here; only its enabled state is used.
     */
    public boolean hasChat(String countryCode) {
        return has(ConfigurationItem.MODULE_CHAT, countryCode);
    }

    public boolean hasSupportMail(String countryCode) {
        return has(ConfigurationItem.MODULE_MAILS, countryCode);
    }

    public String getSupportMail(String countryCode) {
        return getValue(ConfigurationItem.MODULE_MAILS, countryCode);
    }

    public boolean hasSupportTicket(String countryCode) {
        return has(ConfigurationItem.MODULE_TICKETS, countryCode);
    }

    public String getSupportTickets(String countryCode) {
        return getValue(ConfigurationItem.MODULE_TICKETS, countryCode);
    }

    public boolean hasReview(String countryCode) {
        return has(ConfigurationItem.MODULE_REVIEW, countryCode);
    }

    public boolean hasShopOnline(String countryCode) {
        return has(ConfigurationItem.MODULE_SHOP, countryCode);
    }

    public String getShopOnlineUrl(String countryCode) {
        return getValue(ConfigurationItem.MODULE_SHOP, countryCode);
    }

    public boolean hasSectionContactUs(String countryCode) {
        // True when any one of the four contact channels is enabled; evaluation stops at the first
        // that is.
        return hasSupportPhoneNumber(countryCode) || hasChat(countryCode)
                || hasSupportMail(countryCode) || hasSupportTicket(countryCode);
    }

    public boolean hasSectionReview(String countryCode) {
        return hasReview(countryCode);
    }

    public boolean hasSectionShop(String countryCode) {
        return hasShopOnline(countryCode);
    }
}
