/*
 * Stand-in for the Play Games SDK (not served). The games service is kept in memory for the process:
 * each client keeps what it is told, and reset() forgets it all.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
	static boolean initialized;

	public static void initialize(Context context) {
		initialized = true;
	}

	public static void reset() {
		initialized = false;
		GamesSignInClient.reset();
		AchievementsClient.reset();
		LeaderboardsClient.reset();
		SnapshotsClient.reset();
	}
}
