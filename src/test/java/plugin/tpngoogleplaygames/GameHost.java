package plugin.tpngoogleplaygames;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.RuntimeEvent;

/*
	The host's part, under Robolectric: the game's activity handed to TPNEnvironment, a Lua state whose
	require "plugin.tpngoogleplaygames" loads the plug-in, and runtime events passed to the script's
	global function onRuntimeEvent(name, key, value, ...). The Play Games stand-in starts empty; the
	scripts set it through the global table standIn.
*/
public class GameHost {
	public final LuaState L = new LuaState();
	private final ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
	private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

	public GameHost() {
		PlayGamesSdk.reset();
		TPNEnvironment.attach(controller.get(), this::onRuntimeEvent);
		L.getGlobal("package");
		L.getField(-1, "preload");
		L.pushJavaFunction(lua -> new LuaLoader().invoke(lua));
		L.setField(-2, "plugin.tpngoogleplaygames");
		L.pop(2);

		/* The stand-in's settings, for the scripts */
		L.getGlobal("_G");
		L.pushModuleTable(new ModuleFunction[] {
			new ModuleFunction("declineSignIn", lua -> { GamesSignInClient.setPlayerDeclines(true); return 0; }),
			new ModuleFunction("failNextOpens", lua -> { SnapshotsClient.failNextOpens(lua.toInteger(1)); return 0; }),
		});
		L.setField(-2, "standIn");
		L.pop(1);
	}

	private void onRuntimeEvent(RuntimeEvent event) {
		L.getGlobal("onRuntimeEvent");
		if (L.isNil(-1)) {
			L.pop(1);
			return;
		}
		LuaCallback handler = LuaCallback.fromLua(L, -1);
		L.pop(1);
		List<Object> arguments = new ArrayList<>(List.of(event.getName()));
		for (Map.Entry<String, Object> value : event.getValues().entrySet()) {
			arguments.add(value.getKey());
			arguments.add(value.getValue());
		}
		handler.invokeWithDirectly(arguments.toArray());
	}

	/* Runs a Lua chunk, then the main looper's tasks, delayed ones included */
	public void run(InputStream script, String chunkname) {
		L.load(script, chunkname);
		L.call(0, 0);
		runTasks();
	}

	public void run(String script) {
		run(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), "test");
	}

	public void runTasks() {
		do {
			mainLooper.runToEndOfTasks();
		} while (!mainLooper.getNextScheduledTaskTime().equals(Duration.ZERO));
	}

	/* Brings the activity through pause and resume */
	public void pauseAndResume() {
		controller.pause().resume();
		runTasks();
	}

	/* A Lua global as text */
	public String global(String name) {
		L.getGlobal(name);
		String value = L.toString(-1);
		L.pop(1);
		return value;
	}
}
