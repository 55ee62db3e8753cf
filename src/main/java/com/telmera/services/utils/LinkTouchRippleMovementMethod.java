/*
 * Tracks which TouchableRippleSpan a finger is on so that span can draw its pressed colours. On
 * down, the span under the touch is marked pressed and its text selected. Moving off it clears the
 * press and the selection. On any other action, such as up or cancel, a span still pressed is
 * released and the event is passed to LinkMovementMethod. Every event is consumed, since true is
 * always returned.
 */
package com.telmera.services.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTouchRippleMovementMethod extends LinkMovementMethod {

    private TouchableRippleSpan mPressedSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPressedSpan = getPressedSpan(widget, text, event);

            if (mPressedSpan  != null) {
                mPressedSpan.setPressed(true);
                Selection.setSelection(text, text.getSpanStart(mPressedSpan ), text.getSpanEnd(mPressedSpan ));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            TouchableRippleSpan touchedSpan = getPressedSpan(widget, text, event);

            // Moving onto another span does not press it; only a down event can start a press.
            if (mPressedSpan  != null && touchedSpan != mPressedSpan ) {
                mPressedSpan .setPressed(false);
                mPressedSpan  = null;
                Selection.removeSelection(text);
            }
        } else {
            if (mPressedSpan  != null) {
                mPressedSpan .setPressed(false);
                // The superclass, and so the span's click, is reached only while the span is still
                // pressed, so a finger that slid off and back never clicks.
                super.onTouchEvent(widget, text, event);
            }
            mPressedSpan  = null;
            Selection.removeSelection(text);
        }
        return true;
    }

    private TouchableRippleSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts view coordinates to layout coordinates by removing padding and adding scroll,
        // e.g. x 50 with left padding 16 and scrollX 0 gives 34.
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();

        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        TouchableRippleSpan[] touchedSpans = spannable.getSpans(off, off, TouchableRippleSpan.class);

        TouchableRippleSpan touchedSpan = null;
        // Only the first span found at the offset is used, and it must contain the offset, with
        // both ends inclusive.
        if (touchedSpans.length > 0 && positionWithinTag(off, spannable, touchedSpans[0])) {
            touchedSpan = touchedSpans[0];
        }
        return touchedSpan;
    }

    private boolean positionWithinTag(int position, Spannable spannable, Object tag) {
        int start = spannable.getSpanStart(tag);
        int end = spannable.getSpanEnd(tag);
        return position >= start && position <= end;
    }
}
