/*
 * Adapts a LevelPlay native ad to the mediation layer's NativeAdapter contract. load() asks the
 * SDK for an ad, and the inner Listener turns the SDK callbacks into the ready flag and calls on
 * loadListener and showListener. render() wraps the publisher's NativeView in a NativeAdLayout,
 * copies each asset the ad supplies into the matching view, registers the layout with the ad and
 * reports which components were filled. The one nativeAd is built at construction with the
 * Listener attached, so every load and render goes through that instance, and destroy() detaches
 * and releases it.
 */
package com.drabenex.xmediator.mediation.levelplay.nativead

import android.content.Context
import android.view.ViewGroup
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.native_.NativeAdapterView
import com.drabenex.xmediator.core.domain.native_.NativeComponent
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.x3mDescription
import com.ironsource.mediationsdk.ads.nativead.LevelPlayMediaView
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAdListener
import com.ironsource.mediationsdk.ads.nativead.NativeAdLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import org.json.JSONException

internal class LevelPlayNativeAdapter(
    private val context: Context,
    private val loadParams: LevelPlayLoadParams,
) : NativeAdapter {

    /**
     * Set true only by a successful load callback; a load failure, an invalid ad or destroy() sets
     * it back to false.
     */
    private var ready = false
    // Short id for log lines: the last segment of a random UUID
    private val adapterId = java.util.UUID.randomUUID().toString().split("-").last()
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Built eagerly while the adapter is constructed, so the Listener is wired in before load()
     * can be called.
     */
    private val nativeAd: LevelPlayNativeAd = createLevelPlayNative()
    /**
     * Holds the last layout returned by render so destroy() can empty it.
     */
    private var rendererView: ViewGroup? = null

    override val isReady: Boolean get() = ready

    override fun load() {
        XMediatorLogger.info(Category.levelPlay) { baseLog("Load") }
        // Returns nothing; the outcome arrives later through Listener.onAdLoaded or
        // onAdLoadFailed.
        nativeAd.loadAd()
    }

    private fun createLevelPlayNative(): LevelPlayNativeAd = LevelPlayNativeAd.Builder()
        .apply {
            // The placement name is applied only when adSpace is non-null, and it is fixed for the
            // life of this ad.
            loadParams.adSpace?.let { withPlacementName(it) }
            withListener(Listener())
        }.build()

    override suspend fun render(
        nativeView: NativeView,
        adSpace: String?,
    ): Either<AdapterShowError, NativeAdapterView> {
        XMediatorLogger.info(Category.levelPlay) { baseLog("Render view") }
        return safeRender(nativeView)
    }

    private fun safeRender(
        nativeView: NativeView,
    ): Either<AdapterShowError, NativeAdapterView> {
        // Any Exception thrown while binding, including the declared JSONException, becomes
        // ShowFailed with code 100600 instead of propagating to the caller.
        return try {
            renderNativeAd(nativeView)
        } catch (exception: Exception) {
            XMediatorLogger.error(Category.levelPlay) { baseLog("Render view failed: Exception: ${exception::class.java.simpleName} | message ${exception.message}") }
            AdapterShowError.ShowFailed(
                errorCode = 100600
            ).error()
        }
    }

    @Throws(JSONException::class)
    private fun renderNativeAd(
        nativeView: NativeView,
    ): Either.Success<AdapterShowError, NativeAdapterView> {
        // Empties the views filled by an earlier render, so rendering again does not stack another
        // media view on top of the previous one.
        clearPreviousRender()
        val layout = NativeAdLayout(context)
        // If nativeView.root already has a parent, Android's addView throws IllegalStateException,
        // which safeRender turns into the 100600 error.
        layout.addView(nativeView.root)
        val renderedComponentList = bindNativeAdToView(nativeAd, layout, nativeView)
        // Registration runs after binding, so the layout already holds the asset views assigned
        // just above.
        layout.registerNativeAdViews(nativeAd)
        rendererView = layout
        return Either.Success(
            NativeAdapterView(
                view = layout,
                renderedComponentList = renderedComponentList
            )
        )
    }

    private fun clearPreviousRender() {
        // The binder is null before the first render, so nothing is cleared then.
        nativeAd.nativeAdViewBinder?.let { nativeAdView ->
            XMediatorLogger.debug(Category.levelPlay) { baseLog("Clear previous render ad") }
            nativeAdView.networkNativeAdView?.removeAllViews()
            nativeAdView.nativeAdViewHolder.mediaView?.removeAllViews()
        }
    }

    private fun bindNativeAdToView(
        nativeAd: LevelPlayNativeAd,
        adLayout: NativeAdLayout,
        nativeView: NativeView,
    ): Set<NativeComponent> {
        // Collects only the assets the ad actually supplied. For example, an ad with a title and
        // an icon but no body, shown in a view with a media container, yields TITLE_LABEL,
        // ICON_IMAGE_VIEW and MEDIA_VIEW.
        val availableComponent = mutableSetOf<NativeComponent>()

        nativeAd.title?.let { title ->
            availableComponent.add(NativeComponent.TITLE_LABEL)
            // The component is counted even when the publisher's title view is null; the layout
            // then gets a null titleView.
            nativeView.title?.text = title
            adLayout.titleView = nativeView.title
        }
        nativeAd.body?.let { body ->
            availableComponent.add(NativeComponent.BODY_LABEL)
            nativeView.body?.text = body
            adLayout.bodyView = nativeView.body
        }
        nativeAd.advertiser?.let { advertiser ->
            availableComponent.add(NativeComponent.ADVERTISER_LABEL)
            nativeView.advertiser?.text = advertiser
            adLayout.advertiserView = nativeView.advertiser
        }
        nativeAd.icon?.let { icon ->
            availableComponent.add(NativeComponent.ICON_IMAGE_VIEW)
            // Only the icon's drawable is copied into the image view.
            nativeView.icon?.setImageDrawable(icon.drawable)
            adLayout.iconView = nativeView.icon
        }
        nativeAd.callToAction?.let { callToAction ->
            availableComponent.add(NativeComponent.CALL_TO_ACTION_BUTTON)
            nativeView.callToAction?.text = callToAction
            adLayout.callToActionView = nativeView.callToAction
        }
        // Media is decided by whether the publisher gave a container, not by the ad's content.
        // Each render adds a new LevelPlayMediaView to that container.
        nativeView.media?.let { mediaContainer ->
            availableComponent.add(NativeComponent.MEDIA_VIEW)
            val mediaView = LevelPlayMediaView(context)
            mediaContainer.addView(mediaView)
            adLayout.mediaView = mediaView
        }

        return availableComponent
    }

    private fun baseLog(message: String): String =
        "Native { adapterId: $adapterId ${loadParams.adSpace?.let { "adSpace: $it" } ?: ""} } - $message"

    override fun destroy() {
        XMediatorLogger.info(Category.levelPlay) { baseLog("Destroy") }
        ready = false
        rendererView?.removeAllViews()
        rendererView = null
        // The listener is detached before destroyAd, so a late SDK callback cannot reach the
        // cleared state below.
        nativeAd.setListener(null)
        nativeAd.destroyAd()
        loadListener = null
        showListener = null
    }

    /**
     * An inner class so its callbacks can read and write the adapter's ready flag and listeners.
     */
    private inner class Listener : LevelPlayNativeAdListener {

        override fun onAdLoaded(nativeAd: LevelPlayNativeAd?, adInfo: AdInfo?) {
            XMediatorLogger.info(Category.levelPlay) { baseLog("Loaded { ad_info: $adInfo, native_ad: ${nativeAd?.x3mDescription()}") }
            notifyLoaded(adInfo)
        }

        private fun notifyLoaded(info: AdInfo?) = if (info != null) {
            processLoadedAd(info)
        } else {
            handleLoadedWithoutInfo()
        }

        private fun handleLoadedWithoutInfo() {
            // Without AdInfo the ad still counts as loaded, but it is reported with no network
            // name or extras.
            ready = true
            loadListener?.onLoaded()
        }

        private fun LevelPlayNativeAdapter.processLoadedAd(
            info: AdInfo,
        ) = when {
            // An invalid ad is reported as a load failure with code 100301, and ready is reset so
            // an earlier load is not left marked ready.
            isInvalid(info) -> handleIsInvalid(info)
            else -> handleValidAd(info)
        }

        private fun LevelPlayNativeAdapter.handleValidAd(info: AdInfo) {
            // ready is set before onLoaded, so a listener that checks isReady inside the callback
            // sees true.
            ready = true
            loadListener?.onLoaded(
                AdapterLoadInfo(
                    networkName = info.adNetwork,
                    extras = info.getEcpm().toExtrasMap()
                )
            )
        }

        private fun LevelPlayNativeAdapter.handleIsInvalid(info: AdInfo) {
            XMediatorLogger.error(Category.levelPlay) { baseLog("onAdLoaded but ad is invalid. LoadInfo $loadParams - AdInfo $info") }
            ready = false
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    100301,
                    "invalid_ad"
                )
            )
        }

        override fun onAdLoadFailed(nativeAd: LevelPlayNativeAd?, error: IronSourceError?) {
            // A null error shows as "null" in this log line.
            val errorMessage = "Fail to load. { code: ${error?.errorCode}, Message: ${error?.errorMessage} }"
            XMediatorLogger.info(Category.levelPlay) { baseLog(errorMessage) }
            ready = false
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error?.errorCode ?: -1,
                    errorMessage = error?.errorMessage ?: "Unknown error"
                )
            )
        }

        override fun onAdClicked(nativeAd: LevelPlayNativeAd?, adInfo: AdInfo?) {
            XMediatorLogger.debug(Category.levelPlay) { baseLog("Clicked") }
            // Clicks are forwarded without checking adInfo.
            showListener?.onClicked()
        }

        override fun onAdImpression(nativeAd: LevelPlayNativeAd?, adInfo: AdInfo?) {
            XMediatorLogger.info(Category.levelPlay) { baseLog("Impression { ad_info: $adInfo") }
            // When adInfo is present, the converted impression info is sent. When adInfo is null,
            // the elvis falls through to the no-argument onNetworkImpression. With no
            // showListener, neither call has any effect.
            adInfo
                ?.let { it.toAdapterImpressionInfo() }
                ?.let { showListener?.onNetworkImpression(it) }
                ?: showListener?.onNetworkImpression()
        }
    }
}
