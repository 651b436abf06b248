/*
 * Runs the plug-in's achievement, leaderboard and dashboard calls from Lua, then checks either the
 * Play Games clients' static records or the intents the activity started. Tests sign in first
 * wherever the call must succeed, because AchievementsClient records a step or gives an intent
 * only when signInRequired() returns null.
 */
package plugin.tpngoogleplaygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class AchievementsAndLeaderboardsTest extends PluginTest {
	private void signIn() {
		host.run("gpg.initialize() gpg.checkLogin(true, function() end)");
	}

	@Test
	public void achievementProgressIsRecorded() {
		signIn();
		host.run("gpg.unlockAchievement('a') gpg.incrementAchievement('b', 2) gpg.incrementAchievement('b', 3) gpg.setAchievementStepsAmount('c', 4)");
		assertEquals(Set.of("a"), AchievementsClient.recordedUnlocks());
		// 'b' sums its increments through merge with Integer::sum, so 2 + 3 = 5, while 'c' keeps
		// its set amount through Math::max.
		assertEquals(Map.of("b", 5, "c", 4), AchievementsClient.recordedSteps());
	}

	@Test
	public void emptyIdsAndAmountsBelowOneAreIgnored() {
		signIn();
		// Each call has an empty id or an amount of zero or less, and none of them may reach a
		// record.
		host.run("gpg.unlockAchievement('') gpg.incrementAchievement('b', 0) gpg.setAchievementStepsAmount('c', -1) gpg.incrementAchievement('', 2) gpg.updateLeaderboard('', 10)");
		assertTrue(AchievementsClient.recordedUnlocks().isEmpty());
		assertTrue(AchievementsClient.recordedSteps().isEmpty());
		assertTrue(LeaderboardsClient.recordedScores().isEmpty());
	}

	@Test
	public void leaderboardScoreIsSubmitted() {
		signIn();
		host.run("gpg.updateLeaderboard('best', 1200)");
		// The score is recorded as a Long, so the expected map needs 1200L; an Integer 1200 would
		// not be equal.
		assertEquals(Map.of("best", 1200L), LeaderboardsClient.recordedScores());
	}

	@Test
	public void dashboardsStartWithTheirRequestCodes() {
		signIn();
		ShadowActivity activity = shadowOf(TPNEnvironment.getActivity());
		assertEquals("true | displayed leaderboards dashboard", answer("gpg.showLeaderboards(answer('shown'))", "shown"));
		// getNextStartedActivityForResult takes the oldest recorded start, so each check must come
		// right after its own show call.
		assertEquals(7777, activity.getNextStartedActivityForResult().requestCode);
		assertEquals("true | displayed achievements dashboard", answer("gpg.showAchievements(answer('shown'))", "shown"));
		assertEquals(7778, activity.getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void dashboardsAnswerWhenTheServiceGivesNoIntent() {
		host.run("gpg.initialize()");
		// Only initialize ran, so the intent request fails, and the callback gets false with the
		// failure's message at the end.
		assertEquals("false | couldn't open leaderboards dashboard: Sign-in required", answer("gpg.showLeaderboards(answer('shown'))", "shown"));
		assertEquals("false | couldn't open achievements dashboard: Sign-in required", answer("gpg.showAchievements(answer('shown'))", "shown"));
		assertNull(shadowOf(TPNEnvironment.getActivity()).getNextStartedActivityForResult());
	}

	@Test
	public void dashboardsAnswerWhenTheStartFails() {
		signIn();
		// With checkActivities(true), Robolectric throws ActivityNotFoundException for any intent
		// that no activity resolves, so both starts fail.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		/* Robolectric's ActivityNotFoundException tells the intent's action */
		assertEquals("false | couldn't open leaderboards dashboard: com.google.android.gms.games.SHOW_LEADERBOARDS", answer("gpg.showLeaderboards(answer('shown'))", "shown"));
		assertEquals("false | couldn't open achievements dashboard: com.google.android.gms.games.SHOW_ACHIEVEMENTS", answer("gpg.showAchievements(answer('shown'))", "shown"));
	}
}
