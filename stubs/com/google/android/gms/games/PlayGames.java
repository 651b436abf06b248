/*
 * Stand-in for the Play Games SDK's PlayGames (not served): gives the clients of the in-memory games
 * service, once PlayGamesSdk.initialize has run.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
	private static void checkInitialized() {
		if (!PlayGamesSdk.initialized) throw new IllegalStateException("PlayGamesSdk.initialize must be called first");
	}

	public static GamesSignInClient getGamesSignInClient(Activity activity) {
		checkInitialized();
		return new GamesSignInClient();
	}

	public static AchievementsClient getAchievementsClient(Activity activity) {
		checkInitialized();
		return new AchievementsClient();
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
		checkInitialized();
		return new LeaderboardsClient();
	}

	public static SnapshotsClient getSnapshotsClient(Activity activity) {
		checkInitialized();
		return new SnapshotsClient();
	}
}
