/*
 * Routes LevelPlay impression events by ad format. Calling register installs one SDK listener that
 * passes each successful impression to notifyImpression. That method only logs interstitial and
 * rewarded_video, sends banner to LevelPlayBannerHandler, and warns on formats with no handler.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayBannerHandler
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

@Suppress("unused")
object LevelPlayImpressionDataHandler {

    /**
     * Keys must equal the adFormat strings the SDK reports; any other format reaches the warning
     * branch.
     */
    private val impressionListeners = mutableMapOf<String, (impressionData: LevelPlayImpressionData) -> Unit>(
        "banner" to ::notifyBannerImpression
    )

    fun register() {
        LevelPlay.addImpressionDataListener(object : LevelPlayImpressionDataListener {
            override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
                notifyImpression(impressionData)
            }
        })
    }

    internal fun notifyImpression(impressionData: LevelPlayImpressionData) {
        // For these two formats nothing is dispatched from this object; only a debug message is
        // written.
        if (impressionData.adFormat == "interstitial" || impressionData.adFormat == "rewarded_video") {
            XMediatorLogger.debug(debugCategory) {
                "LevelPlayImpressionDataHandler - Impression will be handled by ad type"
            }
        } else {
            // A missing key makes the ?. call yield null and triggers the warning, while a found
            // handler returns non-null Unit, so no warning follows.
            impressionListeners[impressionData.adFormat]?.invoke(impressionData)
                ?: XMediatorLogger.warning(Category.levelPlay) {
                    "Unknown ad type: ${impressionData.adFormat}"
                }
        }
    }

    private fun notifyBannerImpression(impressionData: LevelPlayImpressionData) {
        LevelPlayBannerHandler.onAdImpression(impressionData)
    }

}
