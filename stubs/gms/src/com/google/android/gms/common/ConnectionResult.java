/*
 * Stand-in for Play Services' ConnectionResult, only a parameter type in the app.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
