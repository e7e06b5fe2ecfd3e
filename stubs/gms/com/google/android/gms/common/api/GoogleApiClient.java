/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 * Signing in always succeeds: connect() connects at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;

/** The connection to Google Play services for the APIs it is built with. */
public class GoogleApiClient {
	private volatile boolean connected;

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		/**
		 * The API is ignored, unlike the real builder.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
