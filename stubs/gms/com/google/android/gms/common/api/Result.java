/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 */
package com.google.android.gms.common.api;

/** The outcome of a call. */
public interface Result {
	Status getStatus();
}
