/*
 * Pushes privacy consent into the LevelPlay SDK. setupConsentBeforeInit sends the vendor-based
 * consent and then the do-not-sell, child-directed and device-ID opt-out flags as string metadata.
 * updateConsentAfterInit only re-checks the vendor consent. hasUserConsent caches the last value
 * passed to setHasUserConsent, so setConsent is called again only when the resolved value changes.
 */
package com.drabenex.xmediator.mediation.levelplay.utils

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.Consent
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.unity3d.mediation.LevelPlay
import com.weldedor.android.xmediator.core.api.ConsentUtils

internal object LevelPlayConsentUtils {

    /**
     * Null means nothing has been sent yet, so the first non-null result differs from it and is
     * sent.
     */
    private var hasUserConsent:  Boolean? = null

    internal fun setupConsentBeforeInit(consent: Consent) {
        updateWithConsentResolver()
        setDoNotSell(consent.doNotSell)
        setIsChildDirected(consent.isChildDirected)
        setIsDeviceIdOptOut(consent.isChildDirected)
    }

    internal fun updateConsentAfterInit() {
        updateWithConsentResolver()
    }

    private fun updateWithConsentResolver() {
        // Without an acVendorId there is no vendor to look up, so the method returns early and
        // leaves the cache unchanged.
        val vendorId = Consent.acVendorId ?: run {
            XMediatorLogger.debug(
                category = Category.levelPlay,
                message = { "acVendorId is null. Not setting hasUserConsent" }
            )
            return
        }
        val logBuilder = StringBuilder("")

        val newConsent = ConsentUtils.hasAcConsent(vendorId)
        // Example: if the cache holds true and the lookup returns true again, setConsent is
        // skipped; if the lookup returns false, the new value is sent and cached.
        if (newConsent == hasUserConsent) {
            logBuilder.append("Skipping setHasUserConsent because it has not changed")
        } else {
            logBuilder.append("Setting setHasUserConsent of vendorId: $vendorId")
            logBuilder.append(" with value: $newConsent")
            setHasUserConsent(newConsent)
        }

        XMediatorLogger.debug(
            category = Category.levelPlay,
            message =  { logBuilder.toString() }
        )
    }

    private fun setHasUserConsent(hasUserConsent: Boolean?) {
        this.hasUserConsent = hasUserConsent

        // The cache is updated even for null, but a null value is not forwarded to LevelPlay.
        hasUserConsent?.let {
            LevelPlay.setConsent(it)
        }
    }

    private fun setDoNotSell(doNotSell: Boolean?) {
        doNotSell?.let {
            XMediatorLogger.debug(Category.levelPlay) { "Setting doNotSell: $it" }
            // LevelPlay metadata takes string values, so the boolean is written as "true" or
            // "false". A null flag sets nothing and leaves any earlier metadata in place.
            val arg = if(it) "true" else "false"
            LevelPlay.setMetaData("do_not_sell", arg)
        }
    }

    private fun setIsChildDirected(isChildDirected: Boolean?) {
        isChildDirected?.let {
            XMediatorLogger.debug(Category.levelPlay) { "Setting isChildDirected: $it" }
            val arg = if(it) "true" else "false"
            LevelPlay.setMetaData("is_child_directed", arg)
        }
    }

    private fun setIsDeviceIdOptOut(isChildDirected: Boolean?) {
        isChildDirected?.let {
            XMediatorLogger.debug(Category.levelPlay) { "Setting isDeviceIdOptOut: $it" }
            val arg = if(it) "true" else "false"
            LevelPlay.setMetaData("is_deviceid_optout", arg)
        }
    }

}
