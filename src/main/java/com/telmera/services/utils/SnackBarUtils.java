/*
 * Restyles a Snackbar's view in place: equal left and right margins from the margin_side
 * dimension, the bg_snackbar background and an elevation of 6 pixels. The edited layout params are
 * set back on the view so the new margins take effect.
 */
package com.telmera.services.utils;

import android.content.Context;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.telmera.services.R;

public class SnackBarUtils {

    public static void updateUI(Snackbar sb, Context context){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sb.getView().getLayoutParams();
        int marginSide = (int) context.getResources().getDimension(R.dimen.margin_side);
        params.leftMargin = params.rightMargin = marginSide;

        sb.getView().setBackground(context.getDrawable(R.drawable.bg_snackbar));
        ViewCompat.setElevation(sb.getView(),6);

        sb.getView().setLayoutParams( params );
    }
}
