/* Stand-in for the job dispatcher's constraints. */
package com.firebase.jobdispatcher;

public class Constraint {
    public static final int ON_ANY_NETWORK = 2;
}
