/*
 * Stand-in for the Play Games SDK's GamesSignInClient (not served). Sign-in succeeds unless the
 * player has been set to decline it; a signed-in player stays signed in for the process.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {
	private static boolean signedIn;
	private static boolean playerDeclines;

	static void reset() {
		signedIn = false;
		playerDeclines = false;
	}

	/* A setting of the stand-in: whether the player declines the sign-in */
	public static void setPlayerDeclines(boolean declines) {
		playerDeclines = declines;
	}

	/* The error that the games service gives to a player who is not signed in, or null */
	static Exception signInRequired() {
		return signedIn ? null : new IllegalStateException("Sign-in required");
	}

	public Task<AuthenticationResult> isAuthenticated() {
		return Task.forResult(new AuthenticationResult(signedIn));
	}

	public Task<AuthenticationResult> signIn() {
		if (!playerDeclines) signedIn = true;
		return Task.forResult(new AuthenticationResult(signedIn));
	}
}
