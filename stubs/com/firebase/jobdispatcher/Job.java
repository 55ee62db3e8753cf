/* Stand-in for the job dispatcher's Job and its builder. */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job implements JobParameters {

    private final Builder mBuilder;

    private Job(Builder builder) {
        mBuilder = builder;
    }

    @Override
    public String getTag() {
        return mBuilder.mTag;
    }

    @Override
    public Bundle getExtras() {
        return mBuilder.mExtras;
    }

    Class<?> getService() {
        return mBuilder.mService;
    }

    boolean isRecurring() {
        return mBuilder.mRecurring;
    }

    /** In seconds; a job without a trigger is due at once. */
    int getWindowStart() {
        return mBuilder.mTrigger == null ? 0 : mBuilder.mTrigger.mWindowStart;
    }

    @Override
    public String toString() {
        return mBuilder.mTag + " service=" + mBuilder.mService.getSimpleName() + " recurring=" + mBuilder.mRecurring
                + " trigger=" + mBuilder.mTrigger + " extras=" + mBuilder.mExtras;
    }

    public static class Builder {
        private String mTag;
        private Bundle mExtras;
        private Class<?> mService;
        private boolean mRecurring;
        private Trigger.ExecutionWindow mTrigger;

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        public Builder setTrigger(Trigger.ExecutionWindow trigger) {
            mTrigger = trigger;
            return this;
        }

        /**
         * The stub ignores the constraints, replace flag and lifetime set here and below, which
         * the real builder records.
         */
        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        /**
         * The stub builds without checking that a tag and service were set, unlike the real
         * builder, which validates them.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
