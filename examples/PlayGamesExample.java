import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.tpngoogleplaygames.GameHost;

/*
	Starts the plug-in in its host and runs a Lua script: examples/main.lua, or the file given as -Dlua=PATH.
	mvn -B -q test -Dtest=PlayGamesExample -Dlua=PATH
*/
@RunWith(RobolectricTestRunner.class)
public class PlayGamesExample {
	@Test
	public void run() throws Exception {
		String script = System.getProperty("lua", "examples/main.lua");
		GameHost host = new GameHost();
		try (InputStream input = new FileInputStream(script)) {
			host.run(input, script);
		}
		System.out.println("-- activity paused and resumed");
		host.pauseAndResume();

		System.out.println("-- Play Games stand-in: unlocked " + AchievementsClient.recordedUnlocks()
			+ ", steps " + AchievementsClient.recordedSteps()
			+ ", scores " + LeaderboardsClient.recordedScores()
			+ ", saved games " + SnapshotsClient.recordedSnapshots().values());
	}
}
