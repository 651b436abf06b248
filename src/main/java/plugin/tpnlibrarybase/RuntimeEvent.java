package plugin.tpnlibrarybase;

import java.util.LinkedHashMap;
import java.util.Map;

/* An event that a plug-in sends to the game's Lua code: a name and its values */
public class RuntimeEvent {
	private final String name;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public RuntimeEvent(String name) {
		this.name = name;
	}

	public RuntimeEvent put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
