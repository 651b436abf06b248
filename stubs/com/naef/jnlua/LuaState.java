/*
 * Stand-in for JNLua's LuaState (no artifact is served), with the members that the plug-in and the
 * example host call. Lua itself is luaj's: this class keeps JNLua's stack of values over it. A Java
 * function called from Lua sees its arguments as a stack of its own, from index 1.
 */
package com.naef.jnlua;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -1001000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private ArrayList<LuaValue> stack = new ArrayList<>();

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) return registry;
		int position = index > 0 ? index - 1 : stack.size() + index;
		return (position >= 0 && position < stack.size()) ? stack.get(position) : LuaValue.NONE;
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	private LuaValue function(JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> callerStack = stack;
				stack = new ArrayList<>();
				for (int i = 1; i <= args.narg(); i++) stack.add(args.arg(i));
				try {
					int results = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - results, stack.size()).toArray(new LuaValue[0]));
				}finally {
					stack = callerStack;
				}
			}
		};
	}

	/* Compiles a chunk and pushes it as a function */
	public void load(InputStream inputStream, String chunkname) {
		stack.add(globals.load(inputStream, chunkname, "t", globals));
	}

	/* Calls the function below the nargs arguments on top; nresults -1 keeps all results */
	public void call(int nargs, int nresults) {
		int base = stack.size() - nargs - 1;
		LuaValue called = stack.get(base);
		LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[0]);
		stack.subList(base, stack.size()).clear();
		Varargs results = called.invoke(args);
		int count = nresults < 0 ? results.narg() : nresults;
		for (int i = 1; i <= count; i++) stack.add(results.arg(i));
	}

	public int pushModuleTable(ModuleFunction[] functions) {
		LuaTable table = new LuaTable();
		for (ModuleFunction moduleFunction : functions) table.set(moduleFunction.name, function(moduleFunction.function));
		stack.add(table);
		return 1;
	}

	public void pushJavaFunction(JavaFunction javaFunction) { stack.add(function(javaFunction)); }
	public void pushBoolean(boolean b) { stack.add(LuaValue.valueOf(b)); }
	public void pushString(String s) { stack.add(LuaValue.valueOf(s)); }
	public void pushByteArray(byte[] bytes) { stack.add(LuaString.valueOf(bytes)); }
	public void pushNil() { stack.add(LuaValue.NIL); }
	public void pushValue(int index) { stack.add(value(index)); }
	public void pop(int n) { stack.subList(stack.size() - n, stack.size()).clear(); }

	public void getGlobal(String name) { stack.add(globals.get(name)); }
	public void getField(int index, String key) { stack.add(value(index).get(key)); }

	/* Sets t[key] to the value on top, which is popped */
	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, pop());
	}

	public void rawGet(int index, int key) { stack.add(value(index).rawget(key)); }

	/* Stores the value on top in the table at index, pops it and gives back its key */
	public int ref(int index) {
		LuaValue table = value(index);
		int reference = table.length() + 1;
		table.rawset(reference, pop());
		return reference;
	}

	public boolean isNil(int index) { return value(index).isnil(); }
	public boolean toBoolean(int index) { return value(index).toboolean(); }
	public int toInteger(int index) { return value(index).toint(); }
	public double toNumber(int index) { return value(index).todouble(); }
	public String toString(int index) { return value(index).isstring() ? value(index).tojstring() : null; }

	/* The bytes of the string at index; a Lua error when it is no string */
	public byte[] checkBytes(int index) {
		LuaString string = value(index).checkstring();
		return Arrays.copyOfRange(string.m_bytes, string.m_offset, string.m_offset + string.m_length);
	}
}
