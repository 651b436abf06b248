/*
 * Answers track requests without storing or sending anything. If the app event tracker toggle is
 * off, the event is dropped silently. Otherwise a warning naming the event, through its toString,
 * is logged under the app event tracker tag. Either way the call finishes at once with Unit and
 * never suspends the continuation.
 */
package com.weldedor.android.xmediator.core.internal;

import com.drabenex.xmediator.core.api.entities.AppEvent;
import com.drabenex.xmediator.core.utils.XMediatorToggles;
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Tracker used while the real app event tracker is not initialized: it only logs a warning.
 */
public final class AppEventTrackerImpl implements AppEventTracker {
    @Override
    public final Object track(AppEvent event, Continuation<? super Unit> continuation) {
        if (!XMediatorToggles.INSTANCE.isAppEventTrackerEnabled$com_weldedor_android_xmediator_core()) {
            return Unit.INSTANCE;
        }
        XMediatorLogger logger = XMediatorLogger.INSTANCE;
        logger.warning_brL6HTI(AppEventTrackerLogTag.tag, () -> untrackedEventMessage(event));
        return Unit.INSTANCE;
    }

    public static final String untrackedEventMessage(AppEvent event) {
        return "AppEventTracker is not initialized, but trying to track " + event + ".";
    }
}
