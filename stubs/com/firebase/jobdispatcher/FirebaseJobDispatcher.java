/*
 * Stand-in for the Firebase job dispatcher (not served), doing the host's part as plainly as it
 * can: schedule posts the job on the main looper after its execution window's start and, when it
 * is due, starts the job's service with an intent carrying its tag and extras (a recurring job is
 * posted again after each run); cancelAll drops what is posted. There are no constraints, and a
 * job replaces the posted one of the same tag. Both are written to android.util.Log under
 * "FirebaseJobDispatcher".
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    private static final String TAG = "FirebaseJobDispatcher";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> mPosted = new LinkedHashMap<>();

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mContext = driver.mContext;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        Runnable previous = mPosted.remove(job.getTag());
        if (previous != null) {
            mHandler.removeCallbacks(previous);
        }
        post(job);
        Log.i(TAG, "schedule " + job);
        return SCHEDULE_RESULT_SUCCESS;
    }

    private void post(final Job job) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mPosted.remove(job.getTag());
                mContext.startService(new Intent(mContext, job.getService())
                        .putExtra(JobService.EXTRA_TAG, job.getTag())
                        .putExtra(JobService.EXTRA_EXTRAS, job.getExtras()));
                if (job.isRecurring()) {
                    post(job);
                }
            }
        };
        mPosted.put(job.getTag(), run);
        mHandler.postDelayed(run, job.getWindowStart() * 1000L);
    }

    public int cancelAll() {
        Log.i(TAG, "cancelAll " + mPosted.keySet());
        for (Runnable run : mPosted.values()) {
            mHandler.removeCallbacks(run);
        }
        mPosted.clear();
        return 0;
    }
}
