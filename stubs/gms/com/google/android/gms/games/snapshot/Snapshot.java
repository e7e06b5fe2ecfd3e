/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 */
package com.google.android.gms.games.snapshot;

/** An opened saved game. */
public interface Snapshot {
	SnapshotContents getSnapshotContents();
}
