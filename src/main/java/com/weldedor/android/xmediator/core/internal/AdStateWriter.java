/*
 * Writes each ad attribute into the matching holder of the shared AdStateStore; only the unit id
 * and session id setters also notify listeners.
 */
package com.weldedor.android.xmediator.core.internal;

public final class AdStateWriter implements AdStateUpdater {
    public final AdStateStore state;

    public AdStateWriter(AdStateStore state) {
        this.state = state;
    }

    @Override
    public final void setPosition(int position) {
        this.state.position.set(position);
    }

    @Override
    public final void setGroup(String group) {
        this.state.group.set(group);
    }

    @Override
    public final void setUnitId(String unitId) {
        this.state.unitId.set(unitId);
        // The listener runs after the value is stored, so a listener that reads the store already
        // sees the new unit id; setSessionId keeps the same order.
        this.state.unitIdListener.onChanged(unitId);
    }

    @Override
    public final void setSessionId(String sessionId) {
        this.state.sessionId.set(sessionId);
        this.state.sessionIdListener.onChanged(sessionId);
    }

    @Override
    public final void setAdType(String adType) {
        this.state.adType.set(adType);
    }

    @Override
    public final void setSpace(String space) {
        this.state.space.set(space);
    }
}
