/*
 * Shares the game's activity, the runtime event handler and the lifecycle listeners between the
 * host and the plug-ins, all through static fields. attach sets the first two, empties the
 * listener list and registers lifecycle callbacks on the activity. Those callbacks pass each step
 * on to every listener registered at that moment. Plug-ins must call registerActivityListeners
 * after attach, because attach drops any earlier registrations.
 */
package br.com.draderex.tpnlibrary;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.love2d.android.GameActivity;

import plugin.tpnlibrarybase.RuntimeEvent;
import plugin.tpnlibrarybase.TPNActivityListener;

/* What the host shares with the plug-ins: the game's activity, its lifecycle and the runtime events */
public class TPNEnvironment {
	private static GameActivity activity;
	private static Consumer<RuntimeEvent> runtimeEventHandler;
	private static final List<TPNActivityListener> activityListeners = new ArrayList<>();

	/*
		The host hands the game's activity and where runtime events go. A new activity starts a new game,
		whose plug-ins register again as its Lua code loads them.
	*/
	public static void attach(GameActivity gameActivity, Consumer<RuntimeEvent> eventHandler) {
		activity = gameActivity;
		runtimeEventHandler = eventHandler;
		activityListeners.clear();
		gameActivity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity a, Bundle state) { forEachListener(TPNActivityListener::onCreate); }
			@Override public void onActivityStarted(Activity a) { forEachListener(TPNActivityListener::onStart); }
			// Only listeners that also implement TPNBeforeResumeListener take part in this step,
			// which Android runs before onActivityResumed.
			@Override public void onActivityPreResumed(Activity a) {
				forEachListener(listener -> {
					if (listener instanceof TPNBeforeResumeListener) ((TPNBeforeResumeListener) listener).onBeforeResume();
				});
			}
			@Override public void onActivityResumed(Activity a) { forEachListener(TPNActivityListener::onResume); }
			@Override public void onActivityPaused(Activity a) { forEachListener(TPNActivityListener::onPause); }
			@Override public void onActivityStopped(Activity a) { forEachListener(TPNActivityListener::onStop); }
			@Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			@Override public void onActivityDestroyed(Activity a) { forEachListener(TPNActivityListener::onDestroy); }
		});
	}

	private static void forEachListener(Consumer<TPNActivityListener> call) {
		// Walking a copy lets a listener register another one during a callback without breaking
		// the loop; the new listener is called from the next step on.
		for (TPNActivityListener listener : new ArrayList<>(activityListeners)) call.accept(listener);
	}

	public static void registerActivityListeners(TPNActivityListener listener) {
		activityListeners.add(listener);
	}

	public static GameActivity getActivity() {
		return activity;
	}

	public static void dispatchRuntimeEvent(RuntimeEvent event) {
		// Events sent before attach are dropped, because no handler is set yet.
		if (runtimeEventHandler != null) runtimeEventHandler.accept(event);
	}
}
