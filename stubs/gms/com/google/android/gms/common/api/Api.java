/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 */
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient is built with. */
public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
