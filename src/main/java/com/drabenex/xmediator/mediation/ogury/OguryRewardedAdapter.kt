/*
 * Wraps an Ogury rewarded ad so the mediation core can drive it as a RewardedAdapter. onLoad
 * builds an OguryRewardedAd for the resolved ad unit, attaches the single listener object, stores
 * the ad and starts loading. The listener then sends the load result to loadListener, and
 * show-phase events (click, impression, dismiss, show failure, reward) to showListener and
 * rewardListener. isReady and onShowed read the stored ad, so they only act between onLoad and
 * onDestroy.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ogury.utils.ogury
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryReward
import com.ogury.ad.OguryRewardedAd
import com.ogury.ad.OguryRewardedAdListener

internal class OguryRewardedAdapter(
    private val loadParams: OguryLoadParams,
    private val applicationContext: Context,
) : RewardedAdapter() {

    private var rewarded: OguryRewardedAd? = null
    /**
     * Nothing in this class resets this flag, so one adapter instance forwards at most one reward
     * however many times Ogury reports one.
     */
    private var rewardGiven: Boolean = false

    override val isReady: Boolean
        get() {
            return rewarded?.isLoaded ?: false
        }

    override fun onLoad() {
        val adunitId = adunitId()
        XMediatorLogger.debug(Category.ogury) { "Rewarded - Loading adunit $adunitId" }

        OguryRewardedAd(applicationContext, adunitId)
            .also {
                it.listener = rewardedListener
                // The ad is stored before load() is called, so isReady, onShowed and onDestroy can
                // reach it as soon as loading begins.
                rewarded = it
                it.load()
            }
    }

    override fun onShowed(activity: Activity) {
        // If onLoad has not run or onDestroy has cleared the ad, nothing is shown and no show
        // callback is sent.
        rewarded?.show()
    }

    override fun onDestroy() {
        rewarded?.listener = null
        rewarded = null
    }

    private val rewardedListener = object : OguryRewardedAdListener {

        override fun onAdLoaded(rewardedAd: OguryRewardedAd) {
            XMediatorLogger.info(Category.ogury) { "Rewarded - onAdLoaded" }
            loadListener?.onLoaded()
        }

        override fun onAdError(rewardedAd: OguryRewardedAd, error: OguryAdError) {
            // The error type decides the route: a load error fails the load through loadListener,
            // a show error fails the show through showListener, and each passes on Ogury's error
            // code.
            when (error.type) {
                OguryAdError.Type.LOAD_ERROR -> {
                    XMediatorLogger.info(Category.ogury) { "Rewarded - load onAdError: ${error.code} - ${error.message}" }
                    loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.code))
                }
                OguryAdError.Type.SHOW_ERROR -> {
                    XMediatorLogger.warning(Category.ogury) { "Rewarded - show onAdError: ${error.code} - ${error.message}" }
                    showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.code))
                }
            }
        }

        override fun onAdClicked(rewardedAd: OguryRewardedAd) {
            XMediatorLogger.debug(Category.ogury) { "Rewarded - onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdImpression(rewardedAd: OguryRewardedAd) {
            XMediatorLogger.info(Category.ogury) { "Rewarded - onAdImpression" }
            // One Ogury impression is reported both as the ad being shown and as a network
            // impression.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdClosed(rewardedAd: OguryRewardedAd) {
            XMediatorLogger.debug(Category.ogury) { "Rewarded - onAdClosed" }
            showListener?.onDismissed()
        }

        override fun onAdRewarded(ad: OguryRewardedAd, reward: OguryReward) {
            XMediatorLogger.info(Category.ogury) { "Rewarded - onAdRewarded" }
            if (!rewardGiven) {
                rewardListener?.onEarnReward()
                rewardGiven = true
            }
        }
    }

    private fun adunitId(): String {
        // For example, adunitId "abc" with test set becomes "abc_test"; with test unset it stays
        // "abc".
        return loadParams.adunitId + if (loadParams.test) "_test" else ""
    }
}
