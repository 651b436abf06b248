package plugin.tpnlibrarybase;

import com.naef.jnlua.LuaState;

/* A Lua function kept in the registry, so that Java can call it later */
public class LuaCallback {
	private final LuaState L;
	private final int reference;

	private LuaCallback(LuaState L, int reference) {
		this.L = L;
		this.reference = reference;
	}

	public static LuaCallback fromLua(LuaState L, int index) {
		L.pushValue(index);
		return new LuaCallback(L, L.ref(LuaState.REGISTRYINDEX));
	}

	/* Calls the function at once, with each value turned into its Lua value */
	public void invokeWithDirectly(Object... values) {
		L.rawGet(LuaState.REGISTRYINDEX, reference);
		for (Object value : values) {
			if (value == null) L.pushNil();
			else if (value instanceof Boolean) L.pushBoolean((Boolean) value);
			else if (value instanceof byte[]) L.pushByteArray((byte[]) value);
			else L.pushString(value.toString());
		}
		L.call(values.length, 0);
	}
}
