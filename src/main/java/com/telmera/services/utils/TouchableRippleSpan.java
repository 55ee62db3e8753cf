/*
 * A clickable text span that draws in one of two colour pairs, text and background, chosen by a
 * pressed flag that LinkTouchRippleMovementMethod sets on touch. It is abstract, so it is used
 * through subclasses.
 */
package com.telmera.services.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public abstract class TouchableRippleSpan extends ClickableSpan {

    private boolean mIsPressed;
    private int mNormalTextColor;
    private int mPressedTextColor;
    private int mNormalBackgroundColor;
    private int mPressedBackgroundColor;

    public TouchableRippleSpan(int normalTextColor, int normalBackgroundColor, int pressedTextColor, int pressedBackgroundColor) {
        mNormalTextColor = normalTextColor;
        mNormalBackgroundColor = normalBackgroundColor;
        mPressedTextColor = pressedTextColor;
        mPressedBackgroundColor = pressedBackgroundColor;
    }

    public void setPressed(boolean isPressed) {
        // Only stores the flag; updateDrawState reads it, so the new colours show when the text is
        // next drawn.
        mIsPressed = isPressed;
    }

    @Override
    public void onClick(View widget) {
        // Cancels input events still queued on the widget, such as a posted click or long press,
        // so a tap on the span does not also trigger the widget's own handlers.
        widget.cancelPendingInputEvents();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Keeps the base link drawing but removes the underline, in the colours of the state.
        ds.setUnderlineText(false);
        ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
        ds.bgColor = mIsPressed ? mPressedBackgroundColor : mNormalBackgroundColor;
    }
}
