/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 * The game server's data is kept in memory.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.achievement.AchievementsStandIn;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.games.snapshot.SnapshotsStandIn;

/** Entry points of the games APIs. */
public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Achievements Achievements = new AchievementsStandIn();
	public static final Snapshots Snapshots = new SnapshotsStandIn();

	private Games() {
	}
}
