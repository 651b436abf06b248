/*
 * Pairs an adapter registry, kept only through its AdapterSource view, with a supplier of ids.
 * Each call to the supplier shortens a new random UUID through HelperMethodsKt.short_, so a new id
 * is produced per call rather than per instance.
 */
package com.weldedor.android.xmediator.core.internal;

import com.drabenex.xmediator.core.utils.HelperMethodsKt;

import java.util.UUID;

import kotlin.jvm.functions.Function0;

/**
 * Holds the adapter registry and a generator of short random ids.
 */
public final class EventIdProvider {
    public final AdapterSource registry;
    public final Function0<String> idGenerator;

    public EventIdProvider(AdapterRegistry adapterRegistry) {
        this.registry = adapterRegistry;
        idGenerator = EventIdProvider::generateId;
    }

    public static final String generateId() {
        UUID uuid = UUID.randomUUID();
        return HelperMethodsKt.short_(uuid);
    }
}
