/*
 * Stand-in for the job dispatcher's JobService: a Service whose jobs are started and stopped by
 * the dispatcher; jobFinished is written to android.util.Log under "JobService".
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Log.i("JobService", "jobFinished " + job.getTag() + " reschedule=" + needsReschedule);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
