/*
 * Adapts a Google Ad Manager interstitial to the mediation InterstitialAdapter contract, with an
 * ad-quality monitor placed around loading and showing. onLoad builds an AdManagerAdRequest from
 * the bidder params and hands it to the callback returned by the monitor's start. On success, the
 * inner callback stores the ad, preferring the monitor's adToShow. onShowed asks the monitor
 * first, then attaches the full-screen and paid listeners and shows. A block the monitor reports
 * is forwarded as an expiration through the expiration holder. The ad field is the state these
 * paths share: a successful load sets it, isReady reads it, and onDestroy clears it.
 */
package com.drabenex.xmediator.mediation.google_ads.internal

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdBlockedInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.lang.ref.WeakReference

internal class GoogleInterstitialAdapter(
    private val loadParams: BidderParams,
    private val applicationContext: Application,
    private val logger: AdLogger,
    private val activityWeakReference: WeakReference<Activity?>
) : InterstitialAdapter(), Expirable {

    /**
     * Written only by onAdLoaded and cleared by onDestroy, so a non-null value means a load
     * succeeded and the adapter was not destroyed since.
     */
    private var ad: InterstitialAd? = null
    /**
     * Keeps the listener passed to setExpirationListener so that onAdBlocked can report an
     * expiration to it later.
     */
    private val expirationHolder = ExpirationListenerHolder()

    /**
     * Built once when the adapter is constructed, from the ad unit id, the interstitial type and
     * the Ad Manager mediation, with the first AdQualityAdInfo argument passed as null.
     */
    private val adQualityMonitor: AdQualityAdMonitor = AdQualityServiceProvider.getService().monitor(
        AdQualityAdInfo(
            null,
            loadParams.adUnitId,
            AdType.INTERSTITIAL,
            AdQualityMediation.ADMANAGER
        )
    )

    // The same callback instance acts as load callback and as monitor listener
    private val loadCallback: InterstitialAdLoadCallback = AdQualityLoadCallback().let { callback ->
        adQualityMonitor.start(callback, callback) as InterstitialAdLoadCallback
    }

    /**
     * Each paid event is logged with currency, precision and micros, then reported against the
     * request ad from loadParams.
     */
    private val paidEventListener = OnPaidEventListener { value ->
        logger.debug { "onPaidEvent: currencyCode=${value.currencyCode}, precisionType=${value.precisionType}, valueMicros=${value.valueMicros}" }
        AdapterEventReporter.reportAdapterEventPaid(this, logger, loadParams.requestAd, value)
    }

    override fun getExpirationListener(): AdapterExpirationListener? = expirationHolder.listener

    override fun isReady(): Boolean {
        val result = ad != null
        logger.debug { "Adapter isReady() called - Result: $result" }
        return result
    }

    /**
     * Clearing ad makes isReady return false, and a later onShowed reports ShowFailed.
     */
    override fun onDestroy() {
        logger.debug { "Adapter destroy() called" }
        ad = null
    }

    override fun onLoad() {
        logger.debug { "Adapter load() called" }
        // The request carries the window attachment and request agent from loadParams, plus
        // activity and timeout settings taken from the weak activity reference.
        val request = AdManagerAdRequest.Builder().configure(loadParams.windowAttachment).setRequestAgent(loadParams.requestAgent)
            .configureWithActivity(activityWeakReference, loadParams.timeout)
            .build()

        // Load results arrive on loadCallback, the object returned by adQualityMonitor.start,
        // rather than on a separately created callback.
        AdManagerInterstitialAd.load(
            resolveContext(loadParams, activityWeakReference, applicationContext),
            loadParams.adUnitId,
            request,
            loadCallback
        )
    }

    override fun onShowed(activity: Activity) {
        logger.debug { "Adapter show() called" }
        // The monitor is checked first; when it refuses, Blocked is reported and the stored ad is
        // not shown. When it allows the show but no ad is stored, for example before a load or
        // after onDestroy, ShowFailed with code 0 is reported.
        if (adQualityMonitor.canShow()) {
            ad?.let {
                // The callbacks are attached just before each show, so every show reports to this
                // adapter.
                it.fullScreenContentCallback = ShowFullScreenCallback(this)
                it.onPaidEventListener = paidEventListener
                it.show(activity)
            } ?: run {
                AdapterEventReporter.reportShowError(
                    this,
                    AdapterShowError.ShowFailed(0, "Ad was null but not blocked"),
                    logger
                )
            }
        } else {
            AdapterEventReporter.reportShowError(
                this,
                AdapterShowError.Blocked("Blocked by AdQuality"),
                logger
            )
        }
    }

    override fun setExpirationListener(listener: AdapterExpirationListener?) = expirationHolder.set(listener)

    /**
     * Declared inner so it can write the outer ad field and report events with the outer adapter
     * as their source.
     */
    inner class AdQualityLoadCallback : InterstitialAdLoadCallback(), AdQualityAdMonitorListener {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            // A non-null adToShow from the monitor takes precedence; when it is null, the freshly
            // loaded ad is stored. Logging and the loaded event always use the response info of
            // the loaded ad.
            ad = adQualityMonitor.adToShow as InterstitialAd? ?: interstitialAd
            logger.info { AdapterEventReporter.formatResponseInfo(interstitialAd.responseInfo) }
            AdapterEventReporter.reportAdapterEventLoaded(this@GoogleInterstitialAdapter, interstitialAd.responseInfo, logger, null)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            logger.info { AdapterEventReporter.formatLoadAdError(error, loadParams) }
            // Google's numeric error code and message are carried into RequestFailed.
            AdapterEventReporter.reportLoadError(this@GoogleInterstitialAdapter, AdapterLoadError.RequestFailed(error.code, errorMessage = error.message), logger)
        }

        // The parameter ad is the monitor's AdQualityAdInfo and shadows the stored ad. The block
        // is reported as an expiration, with a reason mapped from blockedInfo, and the stored ad
        // field is left unchanged.
        override fun onAdBlocked(ad: AdQualityAdInfo, blockedInfo: AdQualityAdBlockedInfo) {
            logger.info { "onAdBlocked: ${ad.mediation} : ${ad.adUnitId}. Info: $blockedInfo" }
            AdapterEventReporter.reportExpiration(this@GoogleInterstitialAdapter, expirationHolder, BlockReasonMapper.map(blockedInfo))
        }
    }
}
