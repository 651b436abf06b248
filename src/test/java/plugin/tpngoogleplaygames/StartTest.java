/*
 * Checks two things the plug-in does at start: the runtime event it sends when the activity
 * resumes, and its check of the Play Games app id in the application's manifest metadata.
 * RECORD_EVENTS defines the global onRuntimeEvent, which GameHost calls for each event and which
 * appends "name key=value;" to the global events.
 */
package plugin.tpngoogleplaygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends PluginTest {
	private static final String RECORD_EVENTS = "function onRuntimeEvent(name, key, value) events = (events or '') .. name .. ' ' .. key .. '=' .. tostring(value) .. ';' end\n";

	private Bundle metaData() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric's package info for the app holds a mutable metaData Bundle, so changes made
		// here are seen by the plug-in's next read.
		return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
	}

	@Test
	public void initializeStartsTheResumeReport() {
		host.run(RECORD_EVENTS);
		host.pauseAndResume();
		// Before initialize, no resume report is sent, so events stays nil.
		assertNull(host.global("events"));

		host.run("gpg.initialize()");
		host.pauseAndResume();
		assertEquals("GooglePlayGames/Native/isAuthenticated isAuthenticated=false;", host.global("events"));
	}

	@Test
	public void resumeReportsASignedInPlayer() {
		host.run(RECORD_EVENTS + "gpg.initialize() gpg.checkLogin(true, function() end)");
		host.pauseAndResume();
		assertEquals("GooglePlayGames/Native/isAuthenticated isAuthenticated=true;", host.global("events"));
	}

	@Test
	public void metadataRejectsThePlaceholderAndAMissingId() {
		assertEquals("false | Missing or invalid `google_play_games_app_id` in AppConfig", answer("answer('meta')(gpg.hasGameNetworkGoogleMetadata())", "meta"));

		// Removing the key gets the same refusal as the metadata as first set up.
		metaData().remove("com.google.android.gms.games.APP_ID");
		assertEquals("false | Missing or invalid `google_play_games_app_id` in AppConfig", answer("answer('meta')(gpg.hasGameNetworkGoogleMetadata())", "meta"));
	}

	@Test
	public void metadataAcceptsASetId() {
		metaData().putString("com.google.android.gms.games.APP_ID", "123456789012");
		assertEquals("true | GPG App ID '123456789012' is valid", answer("answer('meta')(gpg.hasGameNetworkGoogleMetadata())", "meta"));
	}
}
