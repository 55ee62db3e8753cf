/*
 * Shows a splash screen at launch, then swaps it for a support home screen whose entries (FAQ,
 * user guide, call, chat, email, ticket form, review, shop) are shown or hidden per country from a
 * remote configuration. onResume fetches that configuration through ClientHelper and stores it
 * with ConfigurationHelper; if the fetch fails it loads the cache or shows an error layout with a
 * retry. The first updateHomeScreen call replaces the splash with the real layout via displayHome.
 * That binds the entry views, and updateHomeScreen then sets their visibility. Clicks open web
 * pages, the dialer, a mail chooser or the review screen, and each successful open logs a tracking
 * event.
 */
package com.telmera.services.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.telmera.services.R;
import com.telmera.services.database.ConfigurationItem;
import com.telmera.services.helpers.ClientHelper;
import com.telmera.services.helpers.ConfigurationHelper;
import com.telmera.services.helpers.ConnectivityHelper;
import com.telmera.services.helpers.ServicesHelper;
import com.telmera.services.utils.FixableAppBarLayoutBehavior;
import com.telmera.services.utils.SnackBarUtils;
import com.telmera.utils.NavigationBarUtils;
import com.telmera.utils.SoftwareUtils;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HomeActivity extends AbstractCompatActivity {

    /**
     * Fetches the remote configuration; its result is passed to mConfiguration for storage.
     */
    private ClientHelper mClient;

    /**
     * Holds the current configuration (fetched or cached) and answers every per-country has/get
     * query on this screen.
     */
    private ConfigurationHelper mConfiguration;
    /**
     * True from onCreate until displayHome runs. While true, the splash layout is on screen and
     * the entry layout fields are still null, so onResume must not update the home screen.
     */
    private boolean mDisplaySplashScreen;
    /**
     * When true, the next onResume fetches the configuration again. It is cleared only after a
     * successful fetch and save, so after a cache fallback or an error every resume retries the
     * fetch.
     */
    private boolean mFlagReloadConfig = true;
    /**
     * Refreshed on each updateHomeScreen; the user guide, call, mail, review and shop actions
     * query the configuration with this value.
     */
    private String mCountryCode;

    /**
     * These entry rows are null until displayHome binds them from the home or settings layout.
     */
    private LinearLayout mLayoutFAQ;
    private LinearLayout mLayoutUserGuide;
    private LinearLayout mLayoutCall;
    private LinearLayout mLayoutChat;
    private LinearLayout mLayoutEmail;
    private LinearLayout mLayoutForm;
    private LinearLayout mLayoutReview;
    private LinearLayout mLayoutShop;

    /**
     * Stays null under the settings layout and until applyHomeLayout runs, which makes
     * enableHeaderScrolling a no-op.
     */
    private FixableAppBarLayoutBehavior mFixableAppBarLayoutBehaviour;

    /**
     * Preference file holding a message to show once as a snackbar the next time the home screen
     * is updated.
     */
    static final String SHARED_PREF_NAME = "HomeSharedPref";
    /**
     * Key of that one-shot message inside SHARED_PREF_NAME; updateHomeScreen removes it after
     * scheduling it.
     */
    static final String MSG_SNACK_ON_RESUME = "HomeMsgSnackOnResume";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash is shown before the helpers are built, so the window is styled right away,
        // and the configuration arrives later through onResume.
        super.onCreate(savedInstanceState);

        // Inflate layout
        displaySplashScreen();

        // Init Configuration and client helpers
        mConfiguration = new ConfigurationHelper(getApplicationContext());
        // Both helpers get the application context, so they do not hold a reference to this
        // activity.
        mClient = new ClientHelper(getApplicationContext());

        // Log App Opening
        logAppOpening();
    }

    /**
     * Logs a single custom tracking event with no parameters each time the activity is created.
     */
    private void logAppOpening() {
        TrackingUtils.CustomEvent event = new TrackingUtils.CustomEvent(
                getString(R.string.tag_open_wiko_support), null);
        TrackingUtils.getInstance().logEventCustom(event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update screen with existing data (or not)
        if (!mDisplaySplashScreen) {
            // Skipped while the splash is up, because the entry layouts are not bound yet. Later
            // resumes redraw at once from the configuration already in memory.
            updateHomeScreen();
        }

        // Refresh new configuration
        if (mFlagReloadConfig) {
            // The callback's result flag selects the path: true saves the new items and redraws;
            // false falls back to the cache.
            mClient.getConfiguration(new ClientHelper.OnConfiguration() {

                @Override
                public void callback(boolean result, List<ConfigurationItem> configItems, Exception e) {
                    if (result) {

                        // Save config in cache
                        mConfiguration.saveConfiguration(configItems, new ConfigurationHelper.OnSaved() {

                            // The redraw runs only after the save completes, so the screen always
                            // reflects the saved configuration. After that, mFlagReloadConfig is
                            // cleared and later resumes skip the fetch.
                            @Override
                            public void finished() {

                                // Update screen with updated data
                                updateHomeScreen();

                                // So onResume does not recall this method
                                mFlagReloadConfig = false;
                            }
                        });

                    } else {

                        // Refresh data configuration using cache
                        mConfiguration.loadConfigurationFromCache(new ConfigurationHelper.OnCacheLoaded() {

                            @Override
                            public void finished() {
                                // With no cache either, the splash stays up and switches from the
                                // loading view to the error view, from which tryAgain can restart
                                // the flow.
                                if (mConfiguration.isInitialized()) {
                                    updateHomeScreen();
                                } else {
                                    showErrorNoConfigLayout(true);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the flag so the next onResume on this instance fetches the configuration again.
        mFlagReloadConfig = true;
    }

    /**
     * Display the error no config layout (if given param is true), else display
     * loading one.
     * 
     * @param isDisplayErrorLayout
     */
    private void showErrorNoConfigLayout(boolean isDisplayErrorLayout) {
        // The two views are always toggled in opposite ways: error visible means loading gone, and
        // the reverse. tryAgain passes false to bring back the loading state.
        findViewById(R.id.error_no_config_layout).setVisibility(isDisplayErrorLayout ? View.VISIBLE : View.GONE);

        findViewById(R.id.loading_layout).setVisibility(isDisplayErrorLayout ? View.GONE : View.VISIBLE);
    }

    /**
     * Called from the config callbacks, onResume and displayHome's posted runnable. The first call
     * switches layouts, and each call re-applies visibility for the current country, then enables
     * header dragging and shows any pending snackbar.
     */
    private void updateHomeScreen() {

        // Replace the splash screen with the home screen on first update
        if (mDisplaySplashScreen) {
            // displayHome binds the entry layout fields that setCorrectLayoutsVisibility
            // dereferences just below, so it has to run first. It also posts one more
            // updateHomeScreen for after layout.
            displayHome();
        }

        try {
            // The country is read again on every update, so a change takes effect the next time
            // the screen is drawn.
            mCountryCode = Utils.getUserCountry(getApplicationContext());
            setCorrectLayoutsVisibility();

            // Hide / display the contact us section title
            findViewById(R.id.contactus_section_title).setVisibility(
                    mConfiguration.hasSectionContactUs(mCountryCode) ? View.VISIBLE : View.GONE);

            // Update hide / display review and section shop
            findViewById(R.id.review_section_title).setVisibility(
                    mConfiguration.hasSectionReview(mCountryCode) ? View.VISIBLE : View.GONE);
            findViewById(R.id.shop_section_title).setVisibility(
                    mConfiguration.hasSectionShop(mCountryCode) ? View.VISIBLE : View.GONE);

            // The header and snackbar steps run only when the loaded layout contains this view.
            View lastView = findViewById(R.id.last_view_home);
            if (lastView != null) {
                // Post runnable looper to ensure display view and its content are loaded
                lastView.post(new Runnable() {

                    @Override
                    public void run() {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // Posted so it runs after the pending layout pass. Dragging stays off from
                        // applyHomeLayout until this runnable executes.
                        enableHeaderScrolling(true);
                    }
                });

                // Display snackbar if needed
                final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
                // A null or empty stored value means there is nothing to show.
                final String message = sharedPreferences.getString(MSG_SNACK_ON_RESUME, null);
                if (!TextUtils.isEmpty(message)) {
                    Handler handler = new Handler();
                    // The message is shown 600 ms later, not at once, which lets the freshly
                    // displayed screen appear first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displaySnackMessage(message);
                        }
                    }, 600);

                    // Removed right after scheduling, so the second updateHomeScreen that
                    // displayHome posts finds nothing and the message appears only once.
                    sharedPreferences.edit().remove(MSG_SNACK_ON_RESUME).apply();
                }
            }
        } catch (Exception e) {
            // Any failure during the refresh is reported to tracking instead of being thrown,
            // which leaves the screen in whatever state it had reached.
            TrackingUtils.getInstance().logException(e);
        }

    }

    /**
     * Display contact us sections content if they actually has content
     */
    private void setCorrectLayoutsVisibility() {
        // Each entry row is VISIBLE only when the configuration has that item for mCountryCode,
        // and GONE otherwise; the section titles are handled separately in updateHomeScreen.
        mLayoutFAQ.setVisibility(mConfiguration.hasFAQ(mCountryCode) ? View.VISIBLE : View.GONE);
        mLayoutUserGuide.setVisibility(mConfiguration.hasUserGuide(mCountryCode) ? View.VISIBLE : View.GONE);

        mLayoutCall.setVisibility(mConfiguration.hasSupportPhoneNumber(mCountryCode) ? View.VISIBLE : View.GONE);
        mLayoutChat.setVisibility(mConfiguration.hasChat(mCountryCode) ? View.VISIBLE : View.GONE);
        mLayoutEmail.setVisibility(mConfiguration.hasSupportMail(mCountryCode) ? View.VISIBLE : View.GONE);
        mLayoutForm.setVisibility(mConfiguration.hasSupportTicket(mCountryCode) ? View.VISIBLE : View.GONE);

        mLayoutReview.setVisibility(mConfiguration.hasReview(mCountryCode) ? View.VISIBLE : View.GONE);
        mLayoutShop.setVisibility(mConfiguration.hasShopOnline(mCountryCode) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/home item closes the activity; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openFAQ() {
        // Without a connection, a snackbar is shown and nothing is opened or logged.
        if (!ConnectivityHelper.isInternetConnected(getApplicationContext())) {
            displayError(R.string.error_internet);
            return;
        }
        Intent intent = new Intent(this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WebActivity.EXTRA_TITLE, R.string.frequently_asked_questions);
        // The country is read here directly, not from mCountryCode, so this lookup does not depend
        // on an earlier screen update.
        String userCountry = Utils.getUserCountry(getApplicationContext());
        String url = mConfiguration.getUrlFAQ(userCountry);
        // With no URL for the country, nothing is started and no event is logged.
        if (url != null) {
            intent.putExtra(WebActivity.EXTRA_URL, url);
            startActivity(intent);

            Map<Integer, String> params = new HashMap<>();
            params.put(R.string.tag_param_redirection, getString(R.string.tag_values_faq));
            TrackingUtils.CustomEvent event = new TrackingUtils.CustomEvent(R.string.tag_event_open_webpage, params);
            TrackingUtils.getInstance().logEventCustom(event);
        }
    }

    private void openUserGuide() {
        if (!ConnectivityHelper.isInternetConnected(getApplicationContext())) {
            displayError(R.string.error_internet);
            return;
        }
        Intent intent = new Intent(this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WebActivity.EXTRA_TITLE, R.string.user_guide);
        String url = mConfiguration.getUrlUserGuide(mCountryCode);
        if (url != null) {
            intent.putExtra(WebActivity.EXTRA_URL, url);
            startActivity(intent);

            Map<Integer, String> params = new HashMap<>();
            params.put(R.string.tag_param_redirection, getString(R.string.tag_values_user_manual));
            TrackingUtils.CustomEvent event = new TrackingUtils.CustomEvent(R.string.tag_event_open_webpage, params);
            TrackingUtils.getInstance().logEventCustom(event);
        }
    }

    /**
     * No connectivity check here: the dialer opens with the number pre-filled, and a null number
     * does nothing.
     */
    private void callSupport() {
        String phone = mConfiguration.getSupportPhoneNumber(mCountryCode);
        if (phone != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // A "tel:" URI with ACTION_DIAL fills in the dialer without placing the call.
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);

            Map<Integer, String> params = new HashMap<>();
            params.put(R.string.tag_param_contact_type, getString(R.string.tag_values_phone));
            TrackingUtils.CustomEvent event = new TrackingUtils.CustomEvent(R.string.tag_event_open_contact, params);
            TrackingUtils.getInstance().logEventCustom(event);
        }
    }

    private void chatSupport() {
        if (!ConnectivityHelper.isInternetConnected(getApplicationContext())) {
            displayError(R.string.error_internet);
        }
        // Chat is disabled yet
    }

    /**
     * Builds a mailto intent with a subject and an HTML body of device details, then opens it
     * through a chooser with a styled title. An empty or null address does nothing, and no
     * connectivity check is made.
     */
    private void mailSupport() {
        String supportMail = mConfiguration.getSupportMail(mCountryCode);

        if (!TextUtils.isEmpty(supportMail)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + supportMail));

            // The long body string uses positional placeholders %1$s to %9$s, which are filled in
            // the order of the arguments that follow the format.
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));

            // Use Html to allow bold and new line
            String msgFormat = "<br/><br/><br/>" + //
                    "------" + //
                    "<br/>" + //
                    getString(R.string.mail_disclaimer) + //
                    "<br/>" + //
                    "------" + //
                    "<br/>" + //
                    String.format("<br/><b>Device information</b></br>"
                            + "<ul><li><b>Language:</b> %1$s</li>"
                            + "<li><b>Country:</b> %2$s</li>"
                            + "<li><b>Manufacturer:</b> %3$s</li>"
                            + "<li><b>Device ID:</b> %4$s</li>"
                            + "<li><b>Device TimeZone:</b> %5$s</li>"
                            + "<li><b>Device IMEI:</b> %6$s</li>"
                            + "<li><b>OS Release:</b> %7$s</li>"
                            + "<li><b>OS Fingerprint:</b> %8$s</li>"
                            + "<li><b>OS Custom Build Version:</b> %9$s</li></ul>",
                            Locale.getDefault().getLanguage(),
                            Locale.getDefault().getCountry(),
                            Build.MANUFACTURER,
                            Build.DEVICE,
                            TimeZone.getDefault().getID(),
                            ServicesHelper.getUserIMEI(getApplicationContext()),
                            Build.VERSION.RELEASE,
                            Build.FINGERPRINT,
                            SoftwareUtils.getCustomBuildVersion(getApplicationContext()));
            // The same text is sent twice: as raw HTML in EXTRA_HTML_TEXT, and as a styled Spanned
            // in EXTRA_TEXT for mail apps that read only the plain text extra.
            intent.putExtra(Intent.EXTRA_HTML_TEXT, msgFormat);
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgFormat));

            // Message title
            String fullTitle = getString(R.string.choose_mail_app_message);
            // The chooser title is one resource string, styled in place by locating two other
            // resource strings inside it.
            SpannableStringBuilder messageTitle = new SpannableStringBuilder(fullTitle);

            // Beginning of message title in blue + bold
            int indexOfBeginTitle = fullTitle.indexOf(getString(R.string.choose_mail_app_message_title));
            // Where the grey italic part starts; it stays 0 when the title substring is missing,
            // so the whole title is then grey italic.
            int lengthBeforeSubTitle = 0;

            // The spans are applied only when the substring is found. For example, fullTitle
            // "Choose app - pick one" containing "Choose app" at index 0 gives blue bold over
            // [0,10), and lengthBeforeSubTitle becomes 10.
            if (indexOfBeginTitle >= 0 &&
                    indexOfBeginTitle + getString(R.string.choose_mail_app_message_title).length() <= fullTitle.length()) {

                ForegroundColorSpan foregroundColor = new ForegroundColorSpan(getColor(R.color.wiko_bleen));
                messageTitle.setSpan(foregroundColor, indexOfBeginTitle,
                        indexOfBeginTitle + getString(R.string.choose_mail_app_message_title).length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                messageTitle.setSpan(styleSpan, indexOfBeginTitle,
                        indexOfBeginTitle + getString(R.string.choose_mail_app_message_title).length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                // The grey italic span below starts at the end of the bold title. In the example
                // it covers [10,21) to the end of the string.
                lengthBeforeSubTitle = indexOfBeginTitle + getString(R.string.choose_mail_app_message_title).length();
            }

            // End of title (just after) in grey + italic
            ForegroundColorSpan foregroundColor = new ForegroundColorSpan(getColor(R.color.wiko_grey));
            // Spans whose ranges overlap all apply, so a highlight span set later adds bold on top
            // of the grey italic range.
            messageTitle.setSpan(foregroundColor, lengthBeforeSubTitle, fullTitle.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
            messageTitle.setSpan(styleSpan, lengthBeforeSubTitle, fullTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // Highlight data with grey + bold
            int indexOfBeginData = fullTitle.indexOf(getString(R.string.choose_mail_app_message_highlight));
            // When the highlight substring is present, it gets grey bold over its exact range; if
            // it is missing, this step is skipped.
            if (indexOfBeginData >= 0 &&
                    indexOfBeginData + getString(R.string.choose_mail_app_message_highlight).length() <= fullTitle.length()) {
                ForegroundColorSpan foreColorSpanGray = new ForegroundColorSpan(getColor(R.color.wiko_grey));
                messageTitle.setSpan(foreColorSpanGray, indexOfBeginData,
                        indexOfBeginData + getString(R.string.choose_mail_app_message_highlight).length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                StyleSpan styleSpanGray = new StyleSpan(Typeface.BOLD);
                messageTitle.setSpan(styleSpanGray, indexOfBeginData,
                        indexOfBeginData + getString(R.string.choose_mail_app_message_highlight).length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // The chooser lets the user pick a mail app, and the styled SpannableStringBuilder is
            // passed as its title.
            startActivity(Intent.createChooser(intent, messageTitle));

            Map<Integer, String> params = new HashMap<>();
            params.put(R.string.tag_param_contact_type, getString(R.string.tag_values_email));
            TrackingUtils.CustomEvent event = new TrackingUtils.CustomEvent(R.string.tag_event_open_contact, params);
            TrackingUtils.getInstance().logEventCustom(event);
        }
    }

    /**
     * Like openFAQ: the connectivity check comes first, the country is read fresh, and nothing
     * opens or is logged when there is no ticket URL.
     */
    private void openTicket() {
        if (!ConnectivityHelper.isInternetConnected(getApplicationContext())) {
            displayError(R.string.error_internet);
            return;
        }
        Intent intent = new Intent(this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WebActivity.EXTRA_TITLE, R.string.action_title_after_sales);
        String userCountry = Utils.getUserCountry(getApplicationContext());
        String url = mConfiguration.getSupportTickets(userCountry);
        if (url != null) {
            intent.putExtra(WebActivity.EXTRA_URL, url);
            startActivity(intent);

            Map<Integer, String> params = new HashMap<>();
            params.put(R.string.tag_param_contact_type, getString(R.string.tag_values_afs_form));
            TrackingUtils.CustomEvent event = new TrackingUtils.CustomEvent(R.string.tag_event_open_contact, params);
            TrackingUtils.getInstance().logEventCustom(event);
        }
    }

    private void openReview() {
        if (!ConnectivityHelper.isInternetConnected(getApplicationContext())) {
            displayError(R.string.error_internet);
            return;
        }
        // The configuration is checked again at click time, so a row that is still visible after a
        // config change cannot open the review screen without a review entry.
        if (mConfiguration.hasReview(mCountryCode)) {
            Intent intent = new Intent(this, ReviewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            Map<Integer, String> params = new HashMap<>();
            params.put(R.string.tag_param_action, getString(R.string.tag_values_enter_review));
            TrackingUtils.CustomEvent event = new TrackingUtils.CustomEvent(R.string.tag_event_open_review, params);
            TrackingUtils.getInstance().logEventCustom(event);
        }
    }

    /**
     * Like openUserGuide, this uses mCountryCode from the last screen update and skips everything
     * when there is no shop URL.
     */
    private void openShopOnline() {
        if (!ConnectivityHelper.isInternetConnected(getApplicationContext())) {
            displayError(R.string.error_internet);
            return;
        }
        Intent intent = new Intent(this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WebActivity.EXTRA_TITLE, R.string.online_shopping);
        String url = mConfiguration.getShopOnlineUrl(mCountryCode);
        if (url != null) {
            intent.putExtra(WebActivity.EXTRA_URL, url);
            startActivity(intent);

            Map<Integer, String> params = new HashMap<>();
            params.put(R.string.tag_param_redirection, getString(R.string.tag_values_shop_online));
            TrackingUtils.CustomEvent event = new TrackingUtils.CustomEvent(R.string.tag_event_open_webpage, params);
            TrackingUtils.getInstance().logEventCustom(event);
        }
    }

    /**
     * Resolves a string resource and shows it through the same snackbar path as the pending
     * message.
     */
    private void displayError(int resid) {
        String message = getString(resid);
        displaySnackMessage(message);
    }

    /**
     * Requires a view with root_layout_anchor in the current layout. displayHome resizes the
     * related anchor so the snackbar sits above the navigation bar.
     */
    private void displaySnackMessage(String message) {
        // Anchor the snackbar on a dedicated view of the layout
        Snackbar snack = Snackbar.make(findViewById(R.id.root_layout_anchor), message, Snackbar.LENGTH_LONG);
        SnackBarUtils.updateUI(snack, this);
        snack.show();
    }

    /**
     * Display a splash screen before displaying home activity.
     */
    private void displaySplashScreen() {

        // Show splash screen
        setContentView(R.layout.splash);

        // Init the status bar
        Window window = getWindow();
        // Lets the window draw the system bar background so the white status bar color below is
        // applied, with a translucent navigation bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.wiko_white));

        // Marks the splash as showing; onResume then holds off updates until displayHome clears
        // the flag.
        mDisplaySplashScreen = true;
    }

    /**
     * Display home screen with all related listeners and proper action bar appearance
     */
    private void displayHome() {

        // Chooses one of two layouts: settings style, with a plain toolbar and an up button, or
        // home style, with a collapsing header. Both must supply the same entry row ids bound
        // below.
        Window window = getWindow();
        if (isSettingsTheme()) {
            applySettingsLayout(window);
        } else {
            applyHomeLayout(window);
        }

        // Size the last view with the navigation bar height
        final View last = findViewById(R.id.last_view_home);
        if (last != null) {
            // Posted so the size change happens after the new layout is attached. The runnable
            // then calls updateHomeScreen again so the content is refreshed with the final sizes.
            last.post(new Runnable() {

                @Override
                public void run() {
                    // The navigation bar height sets the spacer at the end of the list, so the
                    // last entries are not hidden behind a translucent navigation bar.
                    int linearHeight = NavigationBarUtils.getNavigationBarHeight(getApplicationContext());
                    ViewGroup.LayoutParams params = last.getLayoutParams();
                    ((LinearLayout.LayoutParams) params).height = linearHeight;
                    // The cast requires last_view_home to sit directly inside a LinearLayout.
                    last.setLayoutParams(params);

                    // Adjust bottom margin of snackbar in function of navigation bar height
                    View snackAnchor = findViewById(R.id.view_nav_offset_anchor_snackbar);
                    // The cast requires the snackbar offset anchor to sit inside a RelativeLayout;
                    // a missing view here would throw inside the runnable.
                    RelativeLayout.LayoutParams paramsSnackBar = (RelativeLayout.LayoutParams) snackAnchor.getLayoutParams();
                    // Anchor height is the navigation bar height plus the side margin. For
                    // example, a 48 px bar and a 16 px margin give 64 px.
                    paramsSnackBar.height = linearHeight + (int) getResources().getDimension(R.dimen.margin_side);
                    snackAnchor.setLayoutParams(paramsSnackBar);

                    updateHomeScreen();
                }
            });
        }

        // One listener serves all entry rows and dispatches on the clicked view's id; ids not
        // listed are ignored.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layout_call:
                        callSupport();
                        break;
                    case R.id.layout_chat:
                        chatSupport();
                        break;
                    case R.id.layout_email:
                        mailSupport();
                        break;
                    case R.id.layout_faq:
                        openFAQ();
                        break;
                    case R.id.layout_form:
                        openTicket();
                        break;
                    case R.id.layout_user_guide:
                        openUserGuide();
                        break;
                    case R.id.layout_review:
                        openReview();
                        break;
                    case R.id.layout_shop:
                        openShopOnline();
                        break;
                }
            }
        };

        // Assign listener to FAQ / User guide links
        mLayoutFAQ = findViewById(R.id.layout_faq);
        // These fields must be set before displayHome returns, because the calling
        // updateHomeScreen uses them right after.
        mLayoutFAQ.setOnClickListener(listener);
        mLayoutUserGuide = findViewById(R.id.layout_user_guide);
        mLayoutUserGuide.setOnClickListener(listener);

        // Assign listener to contact us links
        mLayoutCall = findViewById(R.id.layout_call);
        mLayoutCall.setOnClickListener(listener);
        mLayoutChat = findViewById(R.id.layout_chat);
        mLayoutChat.setOnClickListener(listener);
        mLayoutEmail = findViewById(R.id.layout_email);
        mLayoutEmail.setOnClickListener(listener);
        mLayoutForm = findViewById(R.id.layout_form);
        mLayoutForm.setOnClickListener(listener);

        // Assign listener to review link
        mLayoutReview = findViewById(R.id.layout_review);
        mLayoutReview.setOnClickListener(listener);
        mLayoutShop = findViewById(R.id.layout_shop);
        mLayoutShop.setOnClickListener(listener);

        // Display edit review if user has already left a review
        final SharedPreferences sharedPreferences = getSharedPreferences(ReviewActivity.NAMESPACE_LAST_REVIEW, MODE_PRIVATE);
        // A stored publish time above 0 means a review was left before. The default 0 keeps the
        // "leave a review" texts from the layout.
        long time = sharedPreferences.getLong(ReviewActivity.KEY_PUBLISH_TIME, 0);
        if (time > 0) {
            TextView textViewTitle = findViewById(R.id.home_text_feedback_title);
            textViewTitle.setText(R.string.action_title_edit_review);
            TextView textViewSubTitle = findViewById(R.id.home_text_feedback_subtitle);

            // The time is treated as epoch milliseconds and formatted as a full date in the device
            // locale, then put into the edit-review description.
            textViewSubTitle.setText(getString(R.string.action_description_edit_review, DateFormat
                    .getDateInstance(DateFormat.FULL, Locale.getDefault())
                    .format(new Date(time))));
        }

        // Cleared last, so a second updateHomeScreen does not rebuild the layout or lose the bound
        // views.
        mDisplaySplashScreen = false;
    }

    private void applySettingsLayout(Window window) {
        // Swaps in the settings-style layout, which has a solid status bar and a toolbar whose
        // back arrow and up item both close the activity.
        setContentView(R.layout.activity_settings);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.wiko_bleen));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.toolbar_title);
        // The navigation click finishes directly; onOptionsItemSelected handles the same up action
        // when it arrives as a menu item.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);

        // The action bar is null-checked before the logo and up arrow are configured.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void applyHomeLayout(Window window) {

        // Swaps in the collapsing-header layout with a transparent status bar, and ties header
        // scroll progress to three alpha values.
        setContentView(R.layout.activity_home);

        // Transparent status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Toolbar title color
        final int whiteColor = ContextCompat.getColor(this, R.color.wiko_white);

        // No title on collapsed toolbar, we manage it alone
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        // A single space is set instead of a title, so the collapsing layout draws no visible
        // title while the welcome TextView and the toolbar fade are used.
        collapsingToolbarLayout.setTitle(" ");

        // Add a scroll listener in order to manage:
        // - Welcome title's transparency
        // - Collapsed toolbar which will be appear at the end of scroll
        // - Custom filter color on header's background image based on scrolling
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);

        final TextView welcomeView = findViewById(R.id.toolbar_title);
        final Interpolator inter = new LinearInterpolator();

        final Toolbar displayedToolbar = findViewById(R.id.toolbar);
        displayedToolbar.setTitleTextColor(whiteColor);

        final View filter = findViewById(R.id.header_filter);

        // Each offset change recomputes the alpha of the welcome title, the collapsed toolbar and
        // the header filter from one scroll fraction between 0 and 1.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            // The scroll range is cached on the first callback and never read again, so a later
            // change in header height keeps the old range.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // Percentage of scroll (from 0 to 1)
                float percentage = Math.abs(verticalOffset) / (float) scrollRange;

                // Manage welcome text's transparency
                float alphaTitle;
                // The title is fully opaque below 20 % scroll, fades linearly from 20 % to 90 %,
                // and is hidden above that. At 55 %, (0.55 - 0.2) / 0.7 = 0.5 gives alpha 0.5.
                if (percentage >= 0.2f) {
                    if (percentage > 0.9f) {
                        alphaTitle = 0;
                    } else {

                        // Interpolation
                        alphaTitle = 1 - inter.getInterpolation((percentage - 0.2f) / (0.7f));
                    }
                } else {
                    alphaTitle = 1;
                }
                welcomeView.setAlpha(alphaTitle);

                // Manage collapsed toolbar's transparency
                float alphaToolbar;
                if (percentage < 0.8f) {
                    alphaToolbar = 0;
                } else {
                    // The toolbar stays invisible until 80 % and then fades in over the last
                    // fifth. At 90 %, (0.9 - 0.8) / 0.2 gives about 0.5, reaching about 1 at full
                    // collapse.
                    alphaToolbar = inter.getInterpolation((percentage - 0.8f) / (0.19999999f));
                }
                displayedToolbar.setAlpha(alphaToolbar);

                // Manage custom filter's transparency
                float alphaFilter;
                if (percentage >= 0.2f) {
                    // The filter ramps from 0 at 20 % scroll to 1 at 100 %.
                    alphaFilter = inter.getInterpolation((percentage - 0.2f) / (0.8f));
                } else {
                    alphaFilter = 0;
                }
                // It is then scaled by 0.4, so the darkest filter is 40 % opaque. At 60 % scroll:
                // (0.6 - 0.2) / 0.8 = 0.5, times 0.4 gives 0.2.
                filter.setAlpha(alphaFilter * 0.4f);
            }
        });

        // Install a behavior allowing header dragging to be enabled / disabled
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (params != null) {
            // The behavior is created with false, and nested scrolling of the content is turned
            // off. updateHomeScreen's posted runnable later calls enableHeaderScrolling(true),
            // which turns both on.
            mFixableAppBarLayoutBehaviour = new FixableAppBarLayoutBehavior(false);
            params.setBehavior(mFixableAppBarLayoutBehaviour);
            ViewCompat.setNestedScrollingEnabled(findViewById(R.id.home_nestedscrollview), false);
        }

        // Set after the listener is attached, so the toolbar whose alpha is animated is also the
        // action bar.
        setSupportActionBar(displayedToolbar);
    }

    /**
     * Request to enable or disable scrolling at View's vertical axis
     * 
     * @param enable
     *            : if set to true, it enables scrolling (up / down) at view's vertical axis. If
     *            false, vertical scrolling is disable.
     */
    private void enableHeaderScrolling(boolean enable) {

        // Do it only when home screen is actually displayed
        if (mFixableAppBarLayoutBehaviour != null) {
            // Drag permission on the header and nested scrolling of the content view are always
            // switched together, so the two stay in step.
            mFixableAppBarLayoutBehaviour.setCanDrag(enable);
            ViewCompat.setNestedScrollingEnabled(findViewById(R.id.home_nestedscrollview), enable);
        }
    }

    /**
     * Called with the clicked view from the error layout. It brings the loading view back and
     * re-enters onResume; mFlagReloadConfig is still true after a failure, so the configuration
     * fetch runs again.
     */
    public void tryAgain(View view) {
        showErrorNoConfigLayout(false);

        onResume();
    }
}
