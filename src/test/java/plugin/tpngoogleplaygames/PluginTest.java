package plugin.tpngoogleplaygames;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
	Each test runs Lua through the host: gpg is the plug-in, answer(name) a callback that keeps its
	values in the global name, as text joined by " | ".
*/
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
	protected GameHost host;

	@Before
	public void startHost() {
		host = new GameHost();
		host.run("gpg = require 'plugin.tpngoogleplaygames'\n"
			+ "function answer(name) return function(...)\n"
			+ "  local values = {}\n"
			+ "  for i = 1, select('#', ...) do values[i] = tostring((select(i, ...))) end\n"
			+ "  _G[name] = table.concat(values, ' | ')\n"
			+ "end end");
	}

	/* Runs the Lua code with its tasks and gives back the global that it answered in */
	protected String answer(String script, String name) {
		host.run(script);
		return host.global(name);
	}
}
