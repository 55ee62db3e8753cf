/*
 * Job service run by both fetch jobs that RemoteConfig schedules. It picks a cache expiration of
 * zero (fetch from the network) in developer mode or for the initial-fetch job, and otherwise the
 * frequency converted to seconds. It then fetches on a new thread. On success it activates the
 * fetched values, re-reads ratio and frequency, and reruns the sampling draw if they changed and
 * Firebase is enabled. Returning true keeps the job open until jobFinished is called from the
 * complete listener, or from the catch block when starting the fetch throws.
 */
package com.telmera.wikotracking;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class RemoteConfigFetch extends JobService {

    private static final String TAG = "RemoteConfigFetch";

    @Override
    public boolean onStartJob(final JobParameters job) {

        Log.d(TAG, "start job RemoteConfigFetch");

        String orderType = null;

        // Missing extras or a missing order type leave orderType null, which is handled like the
        // periodic job.
        if ((job.getExtras() == null) || (job.getExtras().getString(RemoteConfig.ORDER_TYPE) == null)) {
        } else {
            orderType = job.getExtras().getString(RemoteConfig.ORDER_TYPE);
            Log.d(TAG, orderType);
        }

        long cacheExpiration = 0;

        try {


            if (RemoteConfig.getInstance(RemoteConfigFetch.this).getFireBaseRemoteConfig()
                    .getInfo()
                    .getConfigSettings().isDeveloperModeEnabled()
                    || RemoteConfig.JOB_FETCH_FIREBASE_REMOTE_CONFIG_INITIAL_FETCH.equals(orderType)) {
                cacheExpiration = 0;

            } else {
                // For example, frequency 24 gives 86400 seconds, so cached values younger than
                // that are reused instead of fetched.
                cacheExpiration = RemoteConfig.getFrequency() * 60 * 60;
            }
        } catch (Exception ex) {
            TrackingUtils.getInstance().logException(ex);
            // Returning false ends the job at once, and no fetch thread is started.
            return false;

        }

        Log.d(TAG, "cache expiration : " + cacheExpiration);
        // A final copy is needed for the anonymous Runnable to capture the value.
        final long finalCacheExpiration = cacheExpiration;


        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    RemoteConfig.getInstance(RemoteConfigFetch.this).getFireBaseRemoteConfig()
                            .fetch(finalCacheExpiration)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception exception) {
                                    TrackingUtils.getInstance().logException(exception);
                                    if (exception.getMessage() != null) {
                                        Log.e(TAG, exception.getMessage());
                                    } else {
                                        Log.e(TAG, "exception sans message");
                                    }
                                    // The complete listener runs on failure too, and finishes the
                                    // job.
                                }

                            })
                            .addOnCompleteListener(new OnCompleteListener<Void>() {

                                @Override
                                public void onComplete(Task<Void> task) {
                                    Log.d(TAG, "fetch return success : " + task.isSuccessful());

                                    try {
                                        if (task.isSuccessful()) {

                                            // Activation has to come first so that
                                            // updateConstantStrategy reads the fetched values
                                            // rather than the previous ones.
                                            RemoteConfig.getInstance(RemoteConfigFetch.this).getFireBaseRemoteConfig().activateFetched();
                                            if ((RemoteConfig.getInstance(RemoteConfigFetch.this).updateConstantStrategy()) && (TrackingUtils.isFirebaseEnabled())) {

                                                RemoteConfig.getInstance(RemoteConfigFetch.this).startStrategy(RemoteConfigFetch.this);
                                            }
                                        } else {
                                            Log.d(TAG, "fetch failed ");
                                            if (task.getException() != null) {
                                                TrackingUtils.getInstance().logException(task.getException());

                                                if (task.getException().getMessage() != null) {
                                                    Log.e(TAG, task.getException().getMessage());
                                                } else {
                                                    Log.e(TAG, "exception sans message");
                                                }

                                            }
                                        }

                                    } catch (Exception ex) {
                                        TrackingUtils.getInstance().logException(ex);
                                        ex.printStackTrace();
                                    }
                                    // Runs after success, failure or a caught exception; false
                                    // asks the dispatcher not to reschedule this run.
                                    jobFinished(job, false);
                                }

                            });

                } catch (Exception ex) {

                    // Reached when the fetch could not be started, so no listener will call
                    // jobFinished.
                    jobFinished(job, false);
                    TrackingUtils.getInstance().logException(ex);
                    ex.printStackTrace();

                }
            }

        }).start();

        return true;
    }


    /**
     * False means a run stopped by the system is not retried; the recurring job still fires in its
     * next window.
     */
    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }

}
