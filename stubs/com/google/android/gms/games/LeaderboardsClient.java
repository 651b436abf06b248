/*
 * Stand-in for the Play Games SDK's LeaderboardsClient (not served): records the signed-in player's
 * best score of each leaderboard in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
	private static final Map<String, Long> scores = new HashMap<>();

	static void reset() {
		scores.clear();
	}

	public static Map<String, Long> recordedScores() {
		return Collections.unmodifiableMap(scores);
	}

	public void submitScore(String leaderboardId, long score) {
		if (GamesSignInClient.signInRequired() == null) scores.merge(leaderboardId, score, Math::max);
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		Exception error = GamesSignInClient.signInRequired();
		return error != null ? Task.forException(error) : Task.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
	}
}
