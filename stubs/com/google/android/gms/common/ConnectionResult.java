/*
 * Stand-in for Google Play services (not to be had here): the result codes the app compares.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
