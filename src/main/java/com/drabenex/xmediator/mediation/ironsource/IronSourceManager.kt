/*
 * Keeps at most one weakly held listener per IronSource instance id, lets the first live
 * registration win and lets only that same listener remove it.
 */
package com.drabenex.xmediator.mediation.ironsource

import java.lang.ref.WeakReference

internal abstract class IronSourceManager<T> {
    private val instancesMap = HashMap<String, WeakReference<T>>()

    fun registerAdapter(instanceId: String, listener: T): Boolean {
        synchronized(this) {
            // An entry whose listener was garbage collected counts as free and is overwritten.
            if (!hasListener(instanceId)) {
                putListener(instanceId, listener)
                return true
            }
            return false
        }
    }

    @Synchronized
    fun unregisterAdapter(instanceId: String, listener: T) {
        // Compared by identity, so a different listener registered for the same id is left
        // untouched.
        if (isListenerRegistered(instanceId, listener)) {
            instancesMap.remove(instanceId)
        }
    }

    fun getInstance(instanceId: String): T? = instancesMap[instanceId]?.get()

    private fun hasListener(instanceId: String): Boolean = instancesMap[instanceId]?.get() != null

    private fun putListener(instanceId: String, listener: T) {
        instancesMap[instanceId] = WeakReference(listener)
    }

    private fun isListenerRegistered(instanceId: String, listener: T): Boolean = instancesMap[instanceId]?.get() === listener
}
