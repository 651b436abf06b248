/*
 * Wraps a map from string keys to parameter values of any type.
 */
package com.weldedor.android.xmediator.core.internal

internal data class ServerBid(val params: Map<String, Any>)
