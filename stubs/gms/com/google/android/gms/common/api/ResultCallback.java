/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 */
package com.google.android.gms.common.api;

/** Receives a call's result on the main thread. */
public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
