/*
 * Drives saveGame, loadGame and deleteGame from Lua after the sign-in in @Before. It then checks
 * the callback text, the metadata SnapshotsClient recorded and, for retries, how far the uptime
 * clock moved. loadGame answers three values while the other two calls answer two, which is why
 * failed loads end with a trailing nil. standIn.failNextOpens(n) makes the next n opens fail, and
 * that is how the retry tests are set up.
 */
package plugin.tpngoogleplaygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import org.junit.Before;
import org.junit.Test;

public class SavedGamesTest extends PluginTest {
	/* A loadGame callback that answers whether the contents are those that save wrote */
	private static final String LOADED_SAVED_BYTES = "function(ok, message, contents) answer('loaded')(ok, message, contents == 'a\\0b\\255') end";
	private static final String TRANSIENT_ERROR = "false | Failed to open snapshot: Cannot use snapshots without enabling the Saved Games feature | nil";

	@Before
	public void signIn() {
		host.run("gpg.initialize() gpg.checkLogin(true, function() end)");
	}

	private void save(String name) {
		// Saves the bytes that LOADED_SAVED_BYTES checks for, with nil for both the cover image
		// and the progress value.
		host.run("gpg.saveGame('" + name + "', 'a\\0b\\255', 'Level 3', 600000, 'MOST_RECENTLY_MODIFIED', nil, nil, function() end)");
	}

	@Test
	public void saveGameCommitsContentsAndMetadata() {
		// The cover is read from a path relative to the working directory, so the tests must run
		// from the project root.
		String saved = answer("local cover = io.open('examples/cover.png', 'rb') local image = cover:read('*a') cover:close()\n"
			+ "gpg.saveGame('slot', 'a\\0b\\255', 'Level 3', 600000, 'HIGHEST_PROGRESS', image, 30, answer('saved'))", "saved");
		assertEquals("true | Game saved successfully", saved);
		SnapshotMetadata metadata = SnapshotsClient.recordedSnapshots().get("slot");
		assertEquals("Level 3", metadata.getDescription());
		assertEquals(600000, metadata.getPlayedTime());
		assertEquals(30, metadata.getProgressValue());
		assertEquals(16, metadata.getCoverImage().getWidth());

		assertEquals("true | Game saved successfully", answer("gpg.saveGame('plain', 'x', 'Start', 0, 'LONGEST_PLAYTIME', nil, nil, answer('saved'))", "saved"));
		// A nil progress is recorded as -1, and a nil image is recorded as no cover.
		assertEquals(-1, SnapshotsClient.recordedSnapshots().get("plain").getProgressValue());
		assertNull(SnapshotsClient.recordedSnapshots().get("plain").getCoverImage());
	}

	@Test
	public void loadGameGivesTheBytesLastSaved() {
		save("slot");
		assertEquals("true | Game loaded successfully | true", answer("gpg.loadGame('slot', 'LONGEST_PLAYTIME', " + LOADED_SAVED_BYTES + ")", "loaded"));
		/* The load closed the snapshot, so the same save opens again */
		assertEquals("true | Game saved successfully", answer("gpg.saveGame('slot', 'x', 'Level 4', 0, 'LONGEST_PLAYTIME', nil, nil, answer('saved'))", "saved"));
	}

	@Test
	public void loadOfANameNeverSavedFailsAtOnce() {
		long start = SystemClock.uptimeMillis();
		assertEquals("false | Failed to open snapshot: Snapshot not found: none | nil", answer("gpg.loadGame('none', 'MOST_RECENTLY_MODIFIED', answer('loaded'))", "loaded"));
		// An unchanged clock shows that a not-found error schedules no delayed retry.
		assertEquals(start, SystemClock.uptimeMillis());
	}

	@Test
	public void loadRetriesTheTransientErrorAfterOneAndAHalfThenThreeSeconds() {
		save("slot");
		long start = SystemClock.uptimeMillis();
		assertEquals("true | Game loaded successfully | true", answer("standIn.failNextOpens(2) gpg.loadGame('slot', 'MOST_RECENTLY_MODIFIED', " + LOADED_SAVED_BYTES + ")", "loaded"));
		// The two failed opens wait 1500 ms and then 3000 ms before the third open succeeds, so
		// 1500 + 3000 = 4500; runTasks moves the looper clock through both delays.
		assertEquals(start + 4500, SystemClock.uptimeMillis());
	}

	@Test
	public void loadGivesUpAfterTwoRetries() {
		save("slot");
		// Three failures outlast the two retries, so the last failure's message reaches the
		// callback.
		assertEquals(TRANSIENT_ERROR, answer("standIn.failNextOpens(3) gpg.loadGame('slot', 'MOST_RECENTLY_MODIFIED', answer('loaded'))", "loaded"));
	}

	@Test
	public void deleteGameRemovesTheSnapshot() {
		save("slot");
		assertEquals("true | Game deleted successfully", answer("gpg.deleteGame('slot', 'HIGHEST_PROGRESS', answer('deleted'))", "deleted"));
		assertEquals("false | Failed to open snapshot: Snapshot not found: slot | nil", answer("gpg.loadGame('slot', 'HIGHEST_PROGRESS', answer('loaded'))", "loaded"));
		// The second delete fails while opening the snapshot, with its own message prefix.
		assertEquals("false | Failed to open snapshot for deletion: Snapshot not found: slot", answer("gpg.deleteGame('slot', 'HIGHEST_PROGRESS', answer('deleted'))", "deleted"));
	}

	@Test
	public void invalidConflictPolicyAndNameAreAnswered() {
		// Each of the three calls answers an unknown rule or an empty name with false and the
		// error, through its callback.
		assertEquals("false | invalid conflictPolicy rule: NEWEST | nil", answer("gpg.loadGame('slot', 'NEWEST', answer('loaded'))", "loaded"));
		assertEquals("false | invalid conflictPolicy rule: NEWEST", answer("gpg.saveGame('slot', 'x', '', 0, 'NEWEST', nil, nil, answer('saved'))", "saved"));
		assertEquals("false | invalid conflictPolicy rule: NEWEST", answer("gpg.deleteGame('slot', 'NEWEST', answer('deleted'))", "deleted"));
		assertEquals("false | Invalid snapshotName | nil", answer("gpg.loadGame('', 'HIGHEST_PROGRESS', answer('loaded'))", "loaded"));
		assertEquals("false | Invalid snapshotName", answer("gpg.saveGame('', 'x', '', 0, 'HIGHEST_PROGRESS', nil, nil, answer('saved'))", "saved"));
		assertEquals("false | Invalid snapshotName", answer("gpg.deleteGame('', 'HIGHEST_PROGRESS', answer('deleted'))", "deleted"));
		// Neither error let save record a snapshot.
		assertEquals(0, SnapshotsClient.recordedSnapshots().size());
	}
}
