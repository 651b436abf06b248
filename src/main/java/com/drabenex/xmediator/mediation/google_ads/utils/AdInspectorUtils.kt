/*
 * Opens the Google Mobile Ads ad inspector after adding this device to the test devices, and
 * always runs the given callback once the inspector reports back.
 */
package com.drabenex.xmediator.mediation.google_ads.utils

import android.content.Context
import android.util.Log
import com.drabenex.xmediator.core.utils.DeviceInformation
import com.google.android.gms.ads.AdInspectorError
import com.google.android.gms.ads.MobileAds

fun openAdInspector(context: Context, adInspectorClosedCallback: Runnable) {
    val deviceId = DeviceInformation(context).getDeviceId()
    val currentConfiguration = MobileAds.getRequestConfiguration()
    // toBuilder keeps the rest of the current request configuration, but setTestDeviceIds replaces
    // its test device list with these two entries.
    val testDevices = listOf("TEST_DEVICE_ID_PLACEHOLDER", deviceId)
    val configuration = currentConfiguration.toBuilder().setTestDeviceIds(testDevices).build()
    MobileAds.setRequestConfiguration(configuration)

    MobileAds.openAdInspector(context) { error ->
        handleAdInspectorResult(adInspectorClosedCallback, error)
    }
}

private fun handleAdInspectorResult(adInspectorClosedCallback: Runnable, error: AdInspectorError?) {
    if (error != null) {
        Log.e("AdInspector", "Failed to open ad inspector: ${error.message}")
    }
    // Runs whether or not an error came back; an error is only logged first.
    adInspectorClosedCallback.run()
}
