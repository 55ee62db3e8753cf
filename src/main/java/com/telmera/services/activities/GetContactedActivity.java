/*
 * Asks the user for an email address and sends a feedback rating and comment, received as launch
 * extras, as a callback request. onCreate reads the extras and builds the views and the
 * ClientHelper. onResume authenticates the client and refills the email field. The send menu item
 * and the keyboard's done action both go through sendEmailForCallback. On success it leaves a
 * pending message in shared preferences and closes; on invalid input or failure it shows a
 * snackbar.
 */
package com.telmera.services.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ViewUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.telmera.services.R;
import com.telmera.services.helpers.ClientHelper;
import com.telmera.services.helpers.ServicesHelper;
import com.telmera.services.utils.SnackBarUtils;
import com.telmera.utils.SoftwareUtils;

public class GetContactedActivity extends AbstractCompatActivity {
    public final static String INTENT_EXTRA_RATING = "rating";
    public final static String INTENT_EXTRA_COMMENT = "comment";
    private ClientHelper mClient;
    private TextInputEditText mEditText;
    private ProgressBar mProgressBar;
    private int mFeedbackRating;
    private String mFeedbackComment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Without a rating there is nothing to send, so the screen closes at once, and the
            // return keeps the rest of onCreate from running on a closing activity.
            if (!intent.hasExtra(INTENT_EXTRA_RATING)) {
                finish();
                return;
            }
            // The value -1 is read only if the extra holds a non-int value. The comment may be
            // null, and with no intent at all the rating stays 0.
            mFeedbackRating = intent.getIntExtra(INTENT_EXTRA_RATING, -1);
            mFeedbackComment = intent.getStringExtra(INTENT_EXTRA_COMMENT);
        }
        getWindow().setStatusBarColor(getColor(R.color.wiko_bleen));
        setContentView(R.layout.activity_get_contacted);
        setTitle(R.string.get_callback_title);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        // This goes through the base class override, so the toolbar is restyled there when the
        // settings theme is on, after the close icon has been set.
        setSupportActionBar(toolbar);

        mProgressBar = findViewById(R.id.toolbar_progress_bar);
        mEditText = findViewById(R.id.text_input_mail);
        ImageView image = findViewById(R.id.header_icon);
        image.setColorFilter(getColor(R.color.wiko_bleen));

        setupTextInput();

        // onResume calls authenticate on this, so it must be created before the first resume.
        mClient = new ClientHelper(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Authentication runs on every resume. A stored address then replaces whatever was typed
        // before the pause, but only when one exists.
        mClient.authenticate();
        String userEmail = ServicesHelper.getUserEmail(getApplicationContext());
        if (userEmail != null) {
            mEditText.setText(userEmail);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_review, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_send) {
            sendEmailForCallback();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupTextInput() {
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View text, final MotionEvent event) {
                // The field is cleared only when the finger lifts over the end-edge drawable.
                // Returning false lets the EditText still handle the touch itself, for cursor
                // placement and focus.
                if (event.getAction() == MotionEvent.ACTION_UP && isDeleteIconClick(text, event)) {
                    mEditText.setText("");
                }
                return false;
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false keeps the default handling of the done action as well as
                // starting the send.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    sendEmailForCallback();
                }
                return false;
            }
        });

        // Unlike onResume, this sets the stored email even when it is null, which leaves the field
        // empty.
        mEditText.setText(ServicesHelper.getUserEmail(getApplicationContext()));
    }

    private boolean isDeleteIconClick(final View text, final MotionEvent event) {
        // The clear icon sits at the end edge: on the left in right-to-left layouts and on the
        // right otherwise. The touch x is the view's own, so for example with a width of 500 and
        // a total right padding of 60, any x of 440 or more counts as a hit.
        final boolean isLayoutRtl = ViewUtils.isLayoutRtl(text);
        final boolean clickedOnTheLeftDrawable = isLayoutRtl && event.getX() <=
                ((TextInputEditText) text).getTotalPaddingLeft();
        final boolean clickedOnTheRightDrawable = !isLayoutRtl && event.getX() >=
                (text.getWidth() - ((TextInputEditText) text).getTotalPaddingRight());
        return clickedOnTheLeftDrawable || clickedOnTheRightDrawable;
    }

    private void displayError(final int resId) {
        String message = getString(resId);
        Snackbar bar = Snackbar.make(findViewById(R.id.root_layout), message, Snackbar.LENGTH_LONG);
        SnackBarUtils.updateUI(bar, this);
        bar.show();
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null returns false instead of throwing. Otherwise the whole text must match the platform
        // email pattern with no trimming, so a trailing space fails here even though trim is
        // applied before sending.
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private void sendEmailForCallback() {
        if (mEditText.getText() == null) {
            return;
        }

        if (isValidEmail(mEditText.getText().toString())) {
            // The progress bar shows while the request runs, and the callback hides it in both
            // outcomes.
            mProgressBar.setVisibility(View.VISIBLE);
            // The custom build version is sent along with the rating, comment and address.
            String buildVersion = SoftwareUtils.getCustomBuildVersion(getApplicationContext());
            mClient.sendReview(mFeedbackRating, mFeedbackComment, buildVersion,
                    mEditText.getText().toString().trim(), new ClientHelper.OnReview() {
                        @Override
                        public void callback(final boolean successful, final Exception e) {
                            mProgressBar.setVisibility(View.GONE);
                            if (successful) {
                                // Store the mail sent message to be shown as a snackbar on resume.
                                getSharedPreferences(HomeActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                                        .putString(HomeActivity.MSG_SNACK_ON_RESUME,
                                                getString(R.string.snack_message_feedback_mail_sent))
                                        .apply();
                                finish();
                            } else {
                                // On failure the typed address stays in place so the user can
                                // retry. The exception itself is not shown.
                                displayError(R.string.wiko_error_try_again);
                            }
                        }
                    });
        } else {
            // Invalid or empty input never reaches the client, and focus returns to the field so
            // it can be corrected.
            displayError(R.string.invalid_email);
            mEditText.requestFocus();
        }
    }
}
