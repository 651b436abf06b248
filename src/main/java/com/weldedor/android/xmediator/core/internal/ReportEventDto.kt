/*
 * Report event payload for Gson: the event id, an optional name, the elapsed milliseconds and the
 * session id, with optional user properties, device, consent, lifetime settings and session
 * networks sections.
 */
package com.weldedor.android.xmediator.core.internal

import com.google.gson.annotations.SerializedName

internal class ReportEventDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String?,
    @SerializedName("elapsed_ms") val elapsedMs: Long,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("user_properties") val userProperties: UserPropertiesDto?,
    @SerializedName("device") val device: DeviceInfo?,
    @SerializedName("consent") val consent: ConsentDto?,
    @SerializedName("lts") val lifetimeSettings: LifetimeSettingsDto?,
    @SerializedName("sns") val sessionNetworks: SessionNetworksDto?,
)
