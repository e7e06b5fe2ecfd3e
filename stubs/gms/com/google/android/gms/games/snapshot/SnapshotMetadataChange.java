/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 */
package com.google.android.gms.games.snapshot;

/** Changes to a saved game's metadata made on commit; EMPTY_CHANGE changes none. */
public final class SnapshotMetadataChange {
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

	private SnapshotMetadataChange() {
	}
}
