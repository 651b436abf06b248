/*
 * Groups the id provider with an event store for the event tracker; the store is exposed only
 * through its EventSink view.
 */
package com.weldedor.android.xmediator.core.internal;

public final class EventTrackerComponents {
    public final EventIdProvider idProvider;
    public final EventSink sink;

    public EventTrackerComponents(EventIdProvider idProvider, EventStore sink) {
        this.idProvider = idProvider;
        this.sink = sink;
    }
}
