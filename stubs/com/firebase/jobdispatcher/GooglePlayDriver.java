/* Stand-in for the job dispatcher's Play services driver: it keeps the context the jobs start in. */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context;
    }
}
