/*
 * Stand-in for the Play Games SDK's AchievementsClient (not served): records the signed-in player's
 * unlocked achievements and steps in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AchievementsClient {
	private static final Set<String> unlocked = new TreeSet<>();
	private static final Map<String, Integer> steps = new HashMap<>();

	static void reset() {
		unlocked.clear();
		steps.clear();
	}

	public static Set<String> recordedUnlocks() {
		return Collections.unmodifiableSet(unlocked);
	}

	public static Map<String, Integer> recordedSteps() {
		return Collections.unmodifiableMap(steps);
	}

	public void unlock(String id) {
		if (GamesSignInClient.signInRequired() == null) unlocked.add(id);
	}

	public void increment(String id, int numSteps) {
		if (GamesSignInClient.signInRequired() == null) steps.merge(id, numSteps, Integer::sum);
	}

	/* Steps never go down: the achievement keeps at least this many */
	public void setSteps(String id, int numSteps) {
		if (GamesSignInClient.signInRequired() == null) steps.merge(id, numSteps, Math::max);
	}

	public Task<Intent> getAchievementsIntent() {
		Exception error = GamesSignInClient.signInRequired();
		return error != null ? Task.forException(error) : Task.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
	}
}
