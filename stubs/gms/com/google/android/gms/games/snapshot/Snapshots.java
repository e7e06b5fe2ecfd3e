/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 */
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/** The saved games API. */
public interface Snapshots {
	PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound);

	PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
			SnapshotMetadataChange metadataChange);

	void discardAndClose(GoogleApiClient client, Snapshot snapshot);

	PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot);

	int getMaxDataSize(GoogleApiClient client);

	Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton,
			boolean allowDelete, int maxSnapshots);

	interface OpenSnapshotResult extends Result {
		/** The opened snapshot; in a conflict, the server's version. */
		Snapshot getSnapshot();

		/** In a conflict, this device's version. */
		Snapshot getConflictingSnapshot();

		String getConflictId();
	}

	interface CommitSnapshotResult extends Result {
	}
}
