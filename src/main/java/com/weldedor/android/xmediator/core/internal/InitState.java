/*
 * Initialization states as three data-free subclasses, Idle, Loading and Ready. Each one exposes a
 * shared INSTANCE, so a state carries no payload beyond its type.
 */
package com.weldedor.android.xmediator.core.internal;

public abstract class InitState {
    public static final class Idle extends InitState {
        public static final InitState.Idle INSTANCE = new InitState.Idle();
    }

    public static final class Loading extends InitState {
        public static final InitState.Loading INSTANCE = new InitState.Loading();
    }

    public static final class Ready extends InitState {
        public static final InitState.Ready INSTANCE = new InitState.Ready();
    }
}
