/*
 * Writes the given values as one JSON string under the store's data key in a preferences edit.
 */
package com.weldedor.android.xmediator.core.internal

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesJsonWriter(
    private val store: PreferencesStore,
    private val values: Map<String, Any>,
) {
    suspend fun write(preferences: MutablePreferences) {
        preferences[PreferencesStore.DATA_KEY] = store.jsonSerializer.toJson(values)
    }
}
