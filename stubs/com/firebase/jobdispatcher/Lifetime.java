/* Stand-in for the job dispatcher's lifetimes. */
package com.firebase.jobdispatcher;

public class Lifetime {
    public static final int FOREVER = 2;
}
