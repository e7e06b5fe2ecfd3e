/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 * The game server's side of achievements, kept in memory. The game's achievements are those that
 * setGameAchievements, a test's own call, defines (as a developer does in the Play Console); each
 * loads as revealed until it is unlocked. Unlocking an id the game does not have fails with
 * STATUS_ACHIEVEMENT_UNKNOWN; calls on a client that is not connected fail with
 * STATUS_CLIENT_RECONNECT_REQUIRED.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsStandIn implements Achievements {
	/** The game's achievements and the player's state in each */
	private final Map<String, Integer> states = new LinkedHashMap<String, Integer>();

	/** A test's own call: the game's achievements, all still locked. */
	public synchronized void setGameAchievements(String... ids) {
		states.clear();
		for (String id : ids) {
			states.put(id, Achievement.STATE_REVEALED);
		}
	}

	private static Status statusOf(GoogleApiClient client) {
		return new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK
				: GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
	}

	@Override
	public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		final Status status = statusOf(client);
		final List<Achievement> loaded = new ArrayList<Achievement>();
		if (status.isSuccess()) {
			for (final Map.Entry<String, Integer> achievement : states.entrySet()) {
				final int state = achievement.getValue();
				loaded.add(new Achievement() {
					@Override
					public String getAchievementId() {
						return achievement.getKey();
					}

					@Override
					public int getState() {
						return state;
					}
				});
			}
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
			@Override
			public AchievementBuffer getAchievements() {
				return new AchievementBuffer(loaded);
			}

			@Override
			public Status getStatus() {
				return status;
			}
		});
	}

	@Override
	public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		Status connection = statusOf(client);
		final Status status = !connection.isSuccess() || states.containsKey(id) ? connection
				: new Status(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN);
		if (status.isSuccess()) {
			states.put(id, Achievement.STATE_UNLOCKED);
		}
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
			@Override
			public Status getStatus() {
				return status;
			}
		});
	}

	@Override
	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
