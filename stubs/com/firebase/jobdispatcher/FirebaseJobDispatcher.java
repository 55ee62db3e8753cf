/*
 * Stand-in for the Firebase job dispatcher (not served): schedule keeps the built job, cancelAll
 * drops the kept jobs; both are written to android.util.Log under "FirebaseJobDispatcher".
 */
package com.firebase.jobdispatcher;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    private static final String TAG = "FirebaseJobDispatcher";

    private final Map<String, Job> mJobs = new LinkedHashMap<>();

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        mJobs.put(job.getTag(), job);
        Log.i(TAG, "schedule " + job);
        return SCHEDULE_RESULT_SUCCESS;
    }

    public int cancelAll() {
        Log.i(TAG, "cancelAll " + mJobs.keySet());
        mJobs.clear();
        return 0;
    }
}
