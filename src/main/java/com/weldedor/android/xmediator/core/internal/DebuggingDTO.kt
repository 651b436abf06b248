/*
 * Debugging section of a bid request: the targeted A/B ids with their groups, and the flag that
 * excludes eps.
 */
package com.weldedor.android.xmediator.core.internal

import com.google.gson.annotations.SerializedName

internal data class DebuggingDTO(
    @SerializedName("targeted_abs") private val targetedABs: List<TargetedAbDto>,
    @SerializedName("exclude_eps") private val excludeEps: Boolean,
)
