/*
 * Robolectric tests of MTFPAchievement, built on a set-up BootActivity's games client the way the
 * engine builds it. Before each test AchievementsStandIn is given the game's list of achievement
 * ids. Results are read back through the object's achievementEntries cache and its private
 * lastStatusCode. idle() runs the main looper so queued results land before each assertion.
 */
package jp.co.melvinor.gyakusai6en;

import static jp.co.melvinor.gyakusai6en.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class MTFPAchievementTest {
	private ActivityController<BootActivity> controller;
	private MTFPAchievement achievement;

	@Before
	public void setUp() {
		((AchievementsStandIn) Games.Achievements).setGameAchievements("first_case", "second_case");
		controller = Robolectric.buildActivity(BootActivity.class).setup();
		// as the engine builds it
		achievement = new MTFPAchievement(controller.get(), controller.get().getApiClient());
	}

	private int lastStatusCode() {
		return (Integer) Host.field(achievement, "lastStatusCode");
	}

	/**
	 * Searches the cache by id and fails the test when that id was never loaded, so a missing
	 * entry is never read as a state.
	 */
	private int stateOf(String id) {
		for (Object entry : achievement.achievementEntries) {
			if (((MTFPAchievement.AchievementEntry) entry).achievementId.equals(id)) {
				return ((MTFPAchievement.AchievementEntry) entry).state;
			}
		}
		throw new AssertionError(id + " was not loaded");
	}

	@Test
	public void unlockedAchievementReadsBackUnlocked() {
		achievement.unlockAchievement("first_case");
		idle();
		achievement.getAchievement("first_case");
		idle();
		// The unlocked achievement reads UNLOCKED while the other stays REVEALED, so each entry
		// carries its own state.
		assertEquals(Achievement.STATE_UNLOCKED, stateOf("first_case"));
		assertEquals(Achievement.STATE_REVEALED, stateOf("second_case"));

		// a reload updates the cached states in place
		achievement.unlockAchievement("second_case");
		achievement.loadAchievement();
		idle();
		assertEquals(Achievement.STATE_UNLOCKED, stateOf("second_case"));

		// a later load that lists more achievements than the cache holds adds them to it
		((AchievementsStandIn) Games.Achievements).setGameAchievements("first_case", "second_case", "third_case");
		achievement.unlockAchievement("third_case");
		achievement.loadAchievement();
		idle();
		assertEquals(Achievement.STATE_UNLOCKED, stateOf("third_case"));
	}

	@Test
	public void failedStatusesGoOutAsTheErrorEvent() throws Exception {
		achievement.unlockAchievement("no_such_case");
		idle();
		// An id that is not in the game's list comes back as STATUS_ACHIEVEMENT_UNKNOWN and is
		// kept as the last status code.
		assertEquals(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, lastStatusCode());

		// After pause and stop the client is no longer connected, so the next unlock reports that
		// a reconnect is required.
		controller.pause().stop();
		achievement.unlockAchievement("first_case");
		idle();
		assertEquals(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, lastStatusCode());
	}

	@Test
	public void listIsShownForRequestAchievements() {
		achievement.showAchievement();
		// showAchievement starts the list for a result, with MTFPJNI.REQUEST_ACHIEVEMENTS as the
		// request code.
		assertEquals(MTFPJNI.REQUEST_ACHIEVEMENTS,
				shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
	}
}
