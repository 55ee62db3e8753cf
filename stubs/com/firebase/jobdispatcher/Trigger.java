/* Stand-in for the job dispatcher's triggers: an execution window in seconds. */
package com.firebase.jobdispatcher;

public class Trigger {

    /**
     * The stub does no range checks here, unlike the library, which rejects a negative start or an
     * end before the start.
     */
    public static ExecutionWindow executionWindow(int windowStart, int windowEnd) {
        return new ExecutionWindow(windowStart, windowEnd);
    }

    public static class ExecutionWindow {
        final int mWindowStart;
        private final int mWindowEnd;

        ExecutionWindow(int windowStart, int windowEnd) {
            mWindowStart = windowStart;
            mWindowEnd = windowEnd;
        }

        @Override
        public String toString() {
            return mWindowStart + ".." + mWindowEnd + "s";
        }
    }
}
