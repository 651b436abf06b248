/*
 * Stand-in for JNLua's JavaFunction (no artifact is served): a Java function that Lua calls. It reads
 * its arguments from the LuaState, pushes its results and returns how many it pushed.
 */
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState L);
}
