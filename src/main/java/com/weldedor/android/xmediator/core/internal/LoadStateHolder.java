/*
 * Sets up a state machine over AdEvent that starts in InitialState, and registers onLoadComplete
 * for a Load event arriving while the machine is in IdleState.
 */
package com.weldedor.android.xmediator.core.internal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LoadStateHolder {
    public final StateMachine<AdEvent> loadState;

    public LoadStateHolder(Function0<Unit> onLoadComplete) {
        this.loadState = new StateMachine<>(InitialState.INSTANCE, false);

        this.loadState.addTransition(
                IdleState.INSTANCE,
                AdEvent.Load,
                onLoadComplete
        );
    }
}
