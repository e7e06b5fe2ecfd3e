/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/** The achievements API. */
public interface Achievements {
	PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);

	PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id);

	Intent getAchievementsIntent(GoogleApiClient client);

	interface LoadAchievementsResult extends Result {
		AchievementBuffer getAchievements();
	}

	interface UpdateAchievementResult extends Result {
	}
}
