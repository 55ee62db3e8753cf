/* Stand-in for the job dispatcher's JobParameters: what a running job is given. */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    String getTag();

    Bundle getExtras();
}
