/*
 * Keeps a Gson serializer and, in its companion, the DataStore string key named "data".
 */
package com.weldedor.android.xmediator.core.internal

import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson

internal class PreferencesStore(val jsonSerializer: Gson) {
    companion object {
        val DATA_KEY = stringPreferencesKey("data")
    }
}
