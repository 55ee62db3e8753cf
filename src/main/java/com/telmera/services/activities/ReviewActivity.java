/*
 * Collects a star rating and an optional comment, checks them, sends them through ClientHelper,
 * then records the review locally and closes. onCreate binds the views, builds the
 * terms-and-conditions line and refills the form from the last stored review. onResume
 * authenticates the client and decides whether the terms checkbox must be shown. sendReview runs
 * its checks in order. Its callback stores the review, logs a tracking event, may open
 * GetContactedActivity for low ratings and leaves a confirmation message for the home screen. The
 * privacy phrase in the terms text opens WebPopUpActivity, or WebActivity if that fails.
 */
package com.telmera.services.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.telmera.services.R;
import com.telmera.services.helpers.ClientHelper;
import com.telmera.services.helpers.ConnectivityHelper;
import com.telmera.services.helpers.ServicesHelper;
import com.telmera.services.utils.LinkTouchRippleMovementMethod;
import com.telmera.services.utils.SnackBarUtils;
import com.telmera.services.utils.TouchableRippleSpan;
import com.telmera.utils.SoftwareUtils;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

import java.util.HashMap;

public class ReviewActivity extends AbstractCompatActivity {

    /**
     * SharedPreferences file holding the last sent review. Its three keys are written together by
     * storeReview and read back by restoreReview.
     */
    public static final String NAMESPACE_LAST_REVIEW = "LAST_REVIEW";
    public static final String KEY_RATING = "RATING";
    public static final String KEY_COMMENT = "COMMENT";
    public static final String KEY_PUBLISH_TIME = "PUBLISH_TIME";
    private AppCompatRatingBar mRatingBar;
    private TextInputEditText mEditView;
    private ProgressBar mProgressBar;
    private ClientHelper mClient;
    private LinearLayout mLayoutTermsAndConditions;
    private CheckBox mCheckboxWikoService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getColor(R.color.wiko_bleen));
        setContentView(R.layout.activity_review);
        setTitle(R.string.action_title_review);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        setSupportActionBar(toolbar);

        mRatingBar = findViewById(R.id.rating_bar);
        mEditView = findViewById(R.id.text_input_review);
        mProgressBar = findViewById(R.id.toolbar_progress_bar);
        mLayoutTermsAndConditions = findViewById(R.id.layout_accept_wiko_services);
        mCheckboxWikoService = findViewById(R.id.checkbox_accept_wiko_services);
        initCheckboxWikoServicesView();

        mClient = new ClientHelper(getApplicationContext());
        // Prefills the form from the last stored review, so reopening the screen edits the
        // previous review, and storeReview then reports it as a modification.
        restoreReview();
    }

    @Override
    public void onResume() {
        super.onResume();
        mClient.authenticate();
        mEditView.requestFocus();
        // Rechecked on every resume rather than only in onCreate. sendReview reads the visibility
        // set here to decide whether the checkbox must be ticked.
        updateCheckboxVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_review, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send) {
            sendReview();
            return true;
        }
        // The navigation icon is the close icon set in onCreate. Tapping it leaves without sending
        // or storing anything.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hidden terms mean sendReview skips the checkbox check, because that check only applies while
     * the layout is VISIBLE.
     */
    private void updateCheckboxVisibility() {
        boolean termsAndConditionsAccepted = ServicesHelper.termsAndConditionsAccepted(getApplicationContext());
        if (termsAndConditionsAccepted) {
            // Hide View, but keep the margins
            mLayoutTermsAndConditions.setVisibility(View.INVISIBLE);
        } else {
            // show again
            mLayoutTermsAndConditions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with one snackbar: unticked
     * visible terms, then no internet, then zero stars, then a comment over 1000 characters.
     */
    private void sendReview() {

        // Check terms and conditions acceptance
        boolean isTermsAndConditionVisible = (mLayoutTermsAndConditions.getVisibility() == View.VISIBLE);
        boolean termsAndConditionAccepted = mCheckboxWikoService.isChecked();
        if (isTermsAndConditionVisible && !termsAndConditionAccepted) {
            displayError(R.string.send_review_error_wiko_services);
            return;
        }

        // Check network
        if (!ConnectivityHelper.isInternetConnected(getApplicationContext())) {
            displayError(R.string.error_internet);
            return;
        }
        // The float rating is truncated, so 3.5 stars is sent as 3, and anything below one whole
        // star becomes 0 and is rejected.
        int rating = (int) mRatingBar.getRating();
        if (rating == 0) {
            displayError(R.string.error_rating);
            return;
        }

        // An empty comment passes, since only the length limit is enforced.
        final String comment = getComment();
        if (!isCommentValid(comment)) {
            displayError(R.string.error_comment_max);
            return;
        }

        // Starts request
        mProgressBar.setVisibility(View.VISIBLE);
        final String buildVersion = SoftwareUtils.getCustomBuildVersion(getApplicationContext());
        // The progress bar made visible just above is hidden as the first step of the callback,
        // whatever the outcome.
        mClient.sendReview(rating, comment, buildVersion, null, new ClientHelper.OnReview() {
            @Override
            public void callback(boolean success, Exception exception) {
                mProgressBar.setVisibility(View.GONE);
                // The review is stored before the outcome is examined. It is therefore also kept
                // when the error branch runs, and the next opening of this screen is prefilled
                // with it.
                boolean isModification = storeReview(rating, comment);
                // This branch runs only when the request succeeded.
                if (success) {
                    HashMap<Integer, String> map = new HashMap<>();
                    map.put(R.string.tag_param_action, getString(isModification ?
                            R.string.tag_values_modification : R.string.tag_values_send));
                    TrackingUtils.getInstance().logEventCustom(
                            new TrackingUtils.CustomEvent(R.string.tag_event_open_review, map));
                    // For example, rating 2 with a non-empty comment opens GetContactedActivity,
                    // while rating 4 or an empty comment does not.
                    if (rating <= 3 && !TextUtils.isEmpty(comment)) {
                        openGetContacted(comment, rating);
                    }
                    // The confirmation text is left in HomeSharedPref under HomeMsgSnackOnResume
                    // rather than shown here, because this activity finishes right after.
                    SharedPreferences sharedPreferences =
                            getSharedPreferences(HomeActivity.SHARED_PREF_NAME, MODE_PRIVATE);
                    sharedPreferences.edit().putString(HomeActivity.MSG_SNACK_ON_RESUME,
                            getString(R.string.snack_message_feedback_sent)).apply();
                    finish();
                } else {
                    displayError(R.string.wiko_error_try_again);
                }
            }
        });
    }

    private String getComment() {
        return mEditView.getText() != null ? mEditView.getText().toString() : "";
    }

    /**
     * The limit is inclusive: 1000 characters passes, while 1001 is rejected with
     * error_comment_max.
     */
    private boolean isCommentValid(String comment) {
        return comment.length() <= 1000;
    }

    /**
     * Passes the comment and the integer rating as extras to GetContactedActivity. It then logs a
     * tag_event_open_review event with the redirection value, separate from the send or
     * modification event the caller logs.
     */
    private void openGetContacted(String comment, int rating) {
        Intent intent = new Intent(getApplicationContext(), GetContactedActivity.class);
        intent.putExtra(GetContactedActivity.INTENT_EXTRA_COMMENT, comment);
        intent.putExtra(GetContactedActivity.INTENT_EXTRA_RATING, rating);
        startActivity(intent);

        HashMap<Integer, String> map = new HashMap<>();
        map.put(R.string.tag_param_action, getString(R.string.tag_values_redirection_mail));
        TrackingUtils.getInstance().logEventCustom(
                new TrackingUtils.CustomEvent(R.string.tag_event_open_review, map));
    }

    /**
     * Stores rating, comment and current publication time for the last review
     *
     * @param rating  to store
     * @param comment to store
     * @return true if there was a previous review stored
     */
    private boolean storeReview(float rating, String comment) {
        SharedPreferences sharedPreferences = getSharedPreferences(NAMESPACE_LAST_REVIEW, MODE_PRIVATE);
        // Checked before writing, since after the first write the key is always present.
        boolean isModification = sharedPreferences.contains(KEY_RATING);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The int rating from sendReview is stored widened to float, for example 4 as 4.0. All
        // three values go through one editor and are applied asynchronously.
        editor.putFloat(KEY_RATING, rating);
        editor.putString(KEY_COMMENT, comment);
        editor.putLong(KEY_PUBLISH_TIME, System.currentTimeMillis());
        editor.apply();
        return isModification;
    }

    private void restoreReview() {
        SharedPreferences sharedPreferences = getSharedPreferences(NAMESPACE_LAST_REVIEW, MODE_PRIVATE);
        // With no stored review the bar gets 0 stars, which sendReview rejects until the user
        // picks a rating.
        float rating = sharedPreferences.getFloat(KEY_RATING, 0);
        String comment = sharedPreferences.getString(KEY_COMMENT, null);
        mRatingBar.setRating(rating);
        mEditView.setText(comment, TextView.BufferType.EDITABLE);
    }

    /**
     * Displays an error with given message resource
     *
     * @param errorMessageRes resource
     */
    private void displayError(int errorMessageRes) {
        String message = getString(errorMessageRes);
        // Anchored on root_layout and styled through SnackBarUtils before showing. Every
        // validation and send failure in this activity goes through here.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.root_layout), message, Snackbar.LENGTH_LONG);
        SnackBarUtils.updateUI(snackbar, this);
        snackbar.show();
    }

    /**
     * When the terms are already accepted the box is only pre-ticked. Otherwise the label is built
     * with the privacy phrase made clickable.
     */
    private void initCheckboxWikoServicesView() {
        boolean termsAndConditionsAccepted = ServicesHelper.termsAndConditionsAccepted(getApplicationContext());
        if (termsAndConditionsAccepted) {
            mCheckboxWikoService.setChecked(true);
        } else {
            String titleText = getString(R.string.checkbox_review_accept_wiko_services);
            String wikoPrivacyText = getString(R.string.checkbox_review_accept_wiko_services_highlight);
            int privacyTextIndex = titleText.toLowerCase().indexOf(wikoPrivacyText.toLowerCase());
            SpannableStringBuilder spanTxt = new SpannableStringBuilder(titleText);
            // If the phrase is not in the title, the text is shown without a link or colour.
            if (privacyTextIndex >= 0) {
                spanTxt.setSpan(new TouchableRippleSpan(
                        getColor(R.color.wiko_grey_dark),
                        getColor(R.color.translucent),
                        getColor(R.color.wiko_bleen),
                        getColor(R.color.highlight_color)) {
                    @Override
                    public void onClick(View widget) {
                        // legal_content_url is formatted with the country from
                        // Utils.getUserCountry to build the privacy policy address.
                        String pdpUrl = String.format(getString(R.string.legal_content_url), Utils.getUserCountry(ReviewActivity.this.getApplicationContext()));
                        openLink(pdpUrl, R.string.title_privacy_policy);
                    }
                }, privacyTextIndex, privacyTextIndex + wikoPrivacyText.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // Uses the same range and flags as the clickable span, colouring the phrase in
                // wiko_bleen.
                spanTxt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.wiko_bleen)),
                        privacyTextIndex, privacyTextIndex + wikoPrivacyText.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            TextView wikoPrivacyPolicyTextView = findViewById(R.id.text_checkbox_accept_wiko_services);
            wikoPrivacyPolicyTextView.setText(spanTxt);
            wikoPrivacyPolicyTextView.setMovementMethod(new LinkTouchRippleMovementMethod() {
            });
        }
    }

    /**
     * An empty or null url opens nothing.
     */
    private void openLink(String url, int titleId) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent newIntent = new Intent(ReviewActivity.this, WebPopUpActivity.class);
                newIntent.setData(Uri.parse(url));
                newIntent.putExtra(WebPopUpActivity.EXTRA_POPUP_TITLE, getString(titleId));
                startActivity(newIntent);
            } catch (Exception e) {
                // Reached only if starting WebPopUpActivity throws. This fallback passes the title
                // as the resource id rather than the resolved string, under different extra keys,
                // and adds NEW_TASK.
                Intent newIntent = new Intent(this, WebActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra(WebActivity.EXTRA_TITLE, titleId);
                newIntent.putExtra(WebActivity.EXTRA_URL, url);
                startActivity(newIntent);
            }
        }
    }
}
