/* Stand-in for the job dispatcher's Play services driver: there is no scheduler behind it. */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    public GooglePlayDriver(Context context) {
    }
}
