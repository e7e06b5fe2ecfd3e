/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

/** The data of an opened saved game. */
public interface SnapshotContents {
	byte[] readFully() throws IOException;

	boolean writeBytes(byte[] content);
}
