/*
 * Tests the review screen, the call-back request screen and the privacy policy link against a
 * backend started for each test. The backend writes each posted review as one JSON line into a
 * temporary file, which postedReviews reads back. Each test fills the form through its views,
 * presses the send menu item and runs the main looper until the activity finishes or the expected
 * snackbar text shows. Results are also checked in shared preferences, in the activity started
 * next and on the home screen afterwards.
 */
package com.telmera.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.telmera.services.activities.GetContactedActivity;
import com.telmera.services.activities.HomeActivity;
import com.telmera.services.activities.ReviewActivity;
import com.telmera.services.activities.WebPopUpActivity;
import com.telmera.services.utils.TouchableRippleSpan;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import backend.BackendServer;

/** The review, the call-back request and the privacy policy link. */
@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File mReviews;
    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        AppDevice.installSigningCertificate();
        // The file doesn't exist until a review is posted, which postedReviews allows for.
        mReviews = new File(folder.getRoot(), "reviews.jsonl");
        mBackend = AppDevice.startBackend(mReviews, 3600);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private static ReviewActivity openReview(float rating, String comment, boolean acceptTerms) {
        // The views are filled after setup() has completed the lifecycle, as a user would fill
        // them before sending.
        ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        ((AppCompatRatingBar) activity.findViewById(R.id.rating_bar)).setRating(rating);
        ((TextView) activity.findViewById(R.id.text_input_review)).setText(comment);
        ((CheckBox) activity.findViewById(R.id.checkbox_accept_wiko_services)).setChecked(acceptTerms);
        return activity;
    }

    private List<String> postedReviews() throws Exception {
        // A missing file means nothing was posted, so the result is an empty list.
        return mReviews.exists() ? Files.readAllLines(mReviews.toPath()) : List.of();
    }

    @Test
    public void reviewIsPostedStoredAndHomeOffersToEditIt() throws Exception {
        ReviewActivity activity = openReview(4, "Great phone", true);
        // This goes through the same options-item handler as the toolbar's send action.
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertTrue(AppDevice.idleUntil(activity::isFinishing, 10000));

        JSONObject posted = new JSONObject(postedReviews().get(0));
        assertEquals(4, posted.getInt("rating"));
        assertEquals("Great phone", posted.getString("comment"));
        // No address was given, so the posted email is a JSON null.
        assertTrue(posted.isNull("email"));
        // A rating of 4 finishes the screen without opening the call-back request, unlike the
        // rating of 2 further down.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The sent rating is kept under RATING in LAST_REVIEW, and a later home screen then offers
        // to edit the review.
        assertEquals(4f, activity.getSharedPreferences("LAST_REVIEW", 0).getFloat("RATING", 0), 0);

        // A new home screen, built after the review was sent, shows the thank-you snackbar and
        // labels the review entry for editing.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(AppDevice.idleUntil(() -> home.findViewById(R.id.layout_review) != null
                && AppDevice.showsText(home.getWindow().getDecorView(), "Thank you, your review was sent"), 10000));
        assertEquals("Edit your review",
                ((TextView) home.findViewById(R.id.home_text_feedback_title)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.home_text_feedback_subtitle)).getText().toString()
                .startsWith("Your last review was sent on "));
    }

    @Test
    public void checksRunInOrderAndStopTheSend() throws Exception {
        ReviewActivity activity = openReview(0, "", false);
        // Each step fixes only what failed before, so the next check in order is the one that
        // stops the send. Step 0 fails on the terms, step 1 accepts them but goes offline, step 2
        // comes back online with no rating, and step 3 rates 3 with a 1001-character comment, one
        // over the limit.
        String[] expected = {"Please accept the terms of service first", "No internet connection",
                "Please give a rating", "Your comment must not exceed 1000 characters"};
        for (int step = 0; step < expected.length; step++) {
            if (step == 1) {
                ((CheckBox) activity.findViewById(R.id.checkbox_accept_wiko_services)).setChecked(true);
                AppDevice.setOnline(false);
            } else if (step == 2) {
                AppDevice.setOnline(true);
            } else if (step == 3) {
                ((AppCompatRatingBar) activity.findViewById(R.id.rating_bar)).setRating(3);
                ((TextView) activity.findViewById(R.id.text_input_review)).setText("x".repeat(1001));
            }
            shadowOf(activity).clickMenuItem(R.id.action_send);
            String message = expected[step];
            assertTrue(message, AppDevice.idleUntil(() -> AppDevice.showsText(activity.getWindow().getDecorView(), message), 3000));
        }
        // None of the four sends finished the screen or reached the backend.
        assertFalse(activity.isFinishing());
        assertTrue(postedReviews().isEmpty());
    }

    @Test
    public void failedSendShowsTryAgainAndStays() throws Exception {
        // With the backend down, the send fails on the network and not on a check.
        mBackend.stop();
        ReviewActivity activity = openReview(5, "", true);
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertTrue(AppDevice.idleUntil(() -> AppDevice.showsText(activity.getWindow().getDecorView(),
                "Something went wrong, please try again"), 10000));
        assertFalse(activity.isFinishing());
        // Started again so that tearDown stops a running server.
        mBackend = AppDevice.startBackend(mReviews, 3600);
    }

    @Test
    public void lowRatingWithACommentOpensGetContacted() throws Exception {
        // A rating of 2 with a comment hands both on to GetContactedActivity as extras, and the
        // review screen finishes.
        ReviewActivity activity = openReview(2, "Battery drains", true);
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertTrue(AppDevice.idleUntil(activity::isFinishing, 10000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetContactedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra(GetContactedActivity.INTENT_EXTRA_RATING, 0));
        assertEquals("Battery drains", next.getStringExtra(GetContactedActivity.INTENT_EXTRA_COMMENT));
    }

    @Test
    public void getContactedChecksTheAddressThenPostsItAndCloses() throws Exception {
        // The extras carry the rating and comment the review screen would pass on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetContactedActivity.class)
                .putExtra(GetContactedActivity.INTENT_EXTRA_RATING, 2)
                .putExtra(GetContactedActivity.INTENT_EXTRA_COMMENT, "Battery drains");
        GetContactedActivity activity = Robolectric.buildActivity(GetContactedActivity.class, intent).setup().get();
        TextView mail = activity.findViewById(R.id.text_input_mail);
        // An invalid address is refused with a snackbar before anything is posted.
        mail.setText("not an address");
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertTrue(AppDevice.idleUntil(() -> AppDevice.showsText(activity.getWindow().getDecorView(),
                "Please enter a valid e-mail address"), 3000));
        assertTrue(postedReviews().isEmpty());

        mail.setText("me@example.com");
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertTrue(AppDevice.idleUntil(activity::isFinishing, 10000));
        JSONObject posted = new JSONObject(postedReviews().get(0));
        assertEquals("me@example.com", posted.getString("email"));
        assertEquals(2, posted.getInt("rating"));
        // Since the activity finishes, the thank-you text is left in shared preferences instead of
        // being shown here.
        assertEquals("Thank you, we will contact you soon",
                activity.getSharedPreferences("HomeSharedPref", 0).getString("HomeMsgSnackOnResume", null));
    }

    @Test
    public void getContactedWithoutARatingCloses() {
        // Only create() runs: without a rating extra the activity finishes during onCreate.
        GetContactedActivity activity = Robolectric.buildActivity(GetContactedActivity.class).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPolicyLinkOpensThePopUp() {
        ReviewActivity activity = openReview(0, "", false);
        TextView terms = activity.findViewById(R.id.text_checkbox_accept_wiko_services);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The terms text carries a ClickableSpan over exactly the words "privacy policy".
        assertEquals("privacy policy", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        TextPaint paint = new TextPaint();
        ((TouchableRippleSpan) links[0]).setPressed(true);
        links[0].updateDrawState(paint);
        assertEquals(activity.getColor(R.color.highlight_color), paint.bgColor);
        ((TouchableRippleSpan) links[0]).setPressed(false);
        links[0].updateDrawState(paint);
        assertEquals(activity.getColor(R.color.wiko_grey_dark), paint.getColor());
        assertEquals(activity.getColor(R.color.translucent), paint.bgColor);
        // Clicking opens WebPopUpActivity with a privacy policy URL that includes the country code
        // (US here), and the title is passed as an extra.
        links[0].onClick(terms);
        Intent popUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPopUpActivity.class.getName(), popUp.getComponent().getClassName());
        assertEquals("https://legal.example.com/US/privacy-policy", popUp.getDataString());
        assertEquals("Privacy policy", popUp.getStringExtra("EXTRA_POPUP_TITLE"));
    }
}
