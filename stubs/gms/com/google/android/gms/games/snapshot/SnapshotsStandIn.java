/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 * The game server's side of saved games, kept in memory by name. Opening an unknown name without
 * create fails with STATUS_SNAPSHOT_NOT_FOUND. setServerVersion, a test's own call, leaves another
 * device's differing version on the server: the next open reports a conflict with both versions
 * (the conflict's id is the name), which resolveConflict settles. Calls on a client that is not
 * connected fail with STATUS_CLIENT_RECONNECT_REQUIRED.
 */
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class SnapshotsStandIn implements Snapshots {
	private static final int MAX_DATA_SIZE = 3 * 1024 * 1024;

	/** This device's version of each saved game */
	private final Map<String, byte[]> saved = new HashMap<String, byte[]>();
	/** Versions that another device left on the server, differing from this device's */
	private final Map<String, byte[]> serverVersions = new HashMap<String, byte[]>();

	private static final class OpenedSnapshot implements Snapshot, SnapshotContents {
		final String name;
		byte[] content;

		OpenedSnapshot(String name, byte[] content) {
			this.name = name;
			this.content = content.clone();
		}

		@Override
		public SnapshotContents getSnapshotContents() {
			return this;
		}

		@Override
		public byte[] readFully() {
			return content.clone();
		}

		@Override
		public boolean writeBytes(byte[] newContent) {
			content = newContent.clone();
			return true;
		}
	}

	private static final class OpenResult implements OpenSnapshotResult, CommitSnapshotResult {
		final Status status;
		final Snapshot snapshot;
		final Snapshot conflicting;
		final String conflictId;

		OpenResult(int statusCode, Snapshot snapshot, Snapshot conflicting, String conflictId) {
			this.status = new Status(statusCode);
			this.snapshot = snapshot;
			this.conflicting = conflicting;
			this.conflictId = conflictId;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		@Override
		public Snapshot getSnapshot() {
			return snapshot;
		}

		@Override
		public Snapshot getConflictingSnapshot() {
			return conflicting;
		}

		@Override
		public String getConflictId() {
			return conflictId;
		}
	}

	/** A test's own call: another device saved a differing version of this saved game. */
	public synchronized void setServerVersion(String name, byte[] content) {
		serverVersions.put(name, content.clone());
	}

	@Override
	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName,
			boolean createIfNotFound) {
		OpenResult result;
		if (!client.isConnected()) {
			result = new OpenResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null);
		} else if (serverVersions.containsKey(fileName)) {
			result = new OpenResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT,
					new OpenedSnapshot(fileName, serverVersions.get(fileName)),
					new OpenedSnapshot(fileName, saved.containsKey(fileName) ? saved.get(fileName) : new byte[0]),
					fileName);
		} else if (!saved.containsKey(fileName) && !createIfNotFound) {
			result = new OpenResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
		} else {
			if (!saved.containsKey(fileName)) {
				saved.put(fileName, new byte[0]);
			}
			result = new OpenResult(GamesStatusCodes.STATUS_OK, new OpenedSnapshot(fileName, saved.get(fileName)),
					null, null);
		}
		return new PendingResult<OpenSnapshotResult>(result);
	}

	@Override
	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
			SnapshotMetadataChange metadataChange) {
		if (!client.isConnected()) {
			return new PendingResult<CommitSnapshotResult>(
					new OpenResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null));
		}
		OpenedSnapshot opened = (OpenedSnapshot) snapshot;
		saved.put(opened.name, opened.content.clone());
		return new PendingResult<CommitSnapshotResult>(new OpenResult(GamesStatusCodes.STATUS_OK, null, null, null));
	}

	@Override
	public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
		// an opened snapshot is this client's own copy: closing it unsaved leaves the saved version as it was
	}

	@Override
	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
			Snapshot snapshot) {
		OpenResult result;
		if (!client.isConnected()) {
			result = new OpenResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null);
		} else if (serverVersions.remove(conflictId) == null) {
			result = new OpenResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null);
		} else {
			// the chosen version becomes the one on the server and on this device
			saved.put(conflictId, ((OpenedSnapshot) snapshot).content.clone());
			result = new OpenResult(GamesStatusCodes.STATUS_OK, new OpenedSnapshot(conflictId, saved.get(conflictId)),
					null, null);
		}
		return new PendingResult<OpenSnapshotResult>(result);
	}

	@Override
	public int getMaxDataSize(GoogleApiClient client) {
		return MAX_DATA_SIZE;
	}

	@Override
	public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton,
			boolean allowDelete, int maxSnapshots) {
		// Only the title goes into the intent; the other options, which the real intent carries,
		// are dropped.
		return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title);
	}
}
