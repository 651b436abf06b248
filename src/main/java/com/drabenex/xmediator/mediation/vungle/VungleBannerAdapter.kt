/*
 * Adapts a Vungle BannerAd to the mediation BannerAdapter contract. load builds a banner with a
 * context and size chosen from the load params and banner size, attaches one shared listener, and
 * loads the ad markup. The listener then publishes the banner view and reports load results,
 * clicks, dismissals, show failures and impressions to loadListener and showListener. destroy
 * finishes the ad and clears the listener, banner and view, so a later load starts from a new
 * BannerAd.
 */
package com.drabenex.xmediator.mediation.vungle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.vungle.entities.VungleLoadParams
import com.drabenex.xmediator.mediation.vungle.utils.vungle
import com.vungle.ads.BannerAd
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BannerAdSize
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError
import java.lang.ref.WeakReference

internal class VungleBannerAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val application: Application,
    private val loadParams: VungleLoadParams,
    private val bannerSize: BannerSize
) : BannerAdapter {

    override var loadListener: LoadableListener? = null

    override var showListener: AdapterShowListener? = null

    /**
     * Stays null until onAdLoaded copies in the banner's view, and is reset to null by destroy.
     */
    override var view: View? = null

    override var networkImpressionAware: Boolean = true

    /**
     * Replaced on every load call and cleared by destroy.
     */
    private var vungleBanner: BannerAd? = null

    private val bannerListener = object : BannerAdListener {
        override fun onAdLoaded(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Banner.Loaded for: ${baseAd.placementId}, creativeId: ${baseAd.creativeId}" }
            // The view is read from vungleBanner when the load callback fires, so it reflects the
            // banner most recently created by load.
            view = vungleBanner?.bannerView
            // If vungleBanner has been cleared, the creativeId passed on here is null.
            loadListener?.onLoaded(vungleBanner?.creativeId)
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.info(Category.vungle) { "Banner.LoadOnError: Code ${adError.code} - ${adError.errorMessage}" }
            // Vungle's error code and message are carried through unchanged as RequestFailed
            // fields.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(code = adError.code, description = adError.errorMessage)
            )
        }

        // Ad start and leaving the application are only logged; neither reaches showListener.
        override fun onAdStart(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Banner.OnShowed for: ${baseAd.placementId}" }
        }

        override fun onAdClicked(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Banner.OnClicked for: ${baseAd.placementId}" }
            showListener?.onClicked()
        }

        override fun onAdEnd(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Banner.OnDismissed for: ${baseAd.placementId}" }
            showListener?.onDismissed()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.error(Category.vungle) { "Banner.ShowOnError: Code ${adError.code} - ${adError.errorMessage}" }
            // The show failure uses localizedMessage, while the load failure path uses
            // errorMessage.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(adError.code, adError.localizedMessage))
        }

        override fun onAdImpression(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Banner.OnNetworkImpression for: ${baseAd.placementId}" }
            // Impressions come only from this SDK callback.
            showListener?.onNetworkImpression()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Banner.OnLeftApplication for: ${baseAd.placementId}" }
        }
    }

    override fun load() {
        // The listener is attached in apply, before also calls load, so callbacks fired while
        // loading reach bannerListener.
        vungleBanner = BannerAd(provideContext(), loadParams.placementId, getAdSize()).apply {
            adListener = bannerListener
        }.also {
            it.load(loadParams.adMarkup)
        }
    }

    override fun destroy() {
        // After finishAd the listener is detached, so later SDK callbacks no longer reach
        // loadListener or showListener through this adapter.
        vungleBanner?.finishAd()
        vungleBanner?.adListener = null
        vungleBanner = null
        view = null
    }

    private fun provideContext(): Context {
        // The application context is used when the load params ask for it. Otherwise the activity
        // is preferred, falling back to the application once the weak reference has been cleared.
        return if (loadParams.useApplicationContextForBanner) {
            XMediatorLogger.debug(Category.vungle) { "Using application context to load banner ad." }
            application
        } else {
            activityWeakReference.get() ?: application
        }
    }

    private fun getAdSize(): BannerAdSize {
        // Any BannerSize without its own branch falls back to BANNER instead of raising an error.
        return when (bannerSize) {
            BannerSize.Phone -> BannerAdSize.BANNER
            BannerSize.Tablet -> BannerAdSize.BANNER_LEADERBOARD
            BannerSize.Mrec -> BannerAdSize.VUNGLE_MREC
            else -> BannerAdSize.BANNER
        }
    }
}
