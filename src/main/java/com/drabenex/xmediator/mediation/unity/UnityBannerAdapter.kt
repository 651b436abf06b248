/*
 * Loads a Unity Ads banner for the mediation layer and exposes its view. load needs the activity
 * still alive, creates the BannerView at once and publishes it as view. It then waits for
 * AdLoadOptionsResolver before calling the SDK load with the resolved options. Banner callbacks
 * feed the load listener and report clicks to the show listener. destroy cancels any pending
 * resolution and clears the banner field, which the resolution callback checks before loading.
 */
package com.drabenex.xmediator.mediation.unity

import android.app.Activity
import android.view.View

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.unity.infrastructure.AdStringServiceDefault
import com.drabenex.xmediator.mediation.unity.utils.unity
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

import java.lang.ref.WeakReference
import java.util.UUID

class UnityBannerAdapter(
    private val bannerSize: BannerSize,
    private val loadParams: UnityLoadParams,
    private val activityWeakReference: WeakReference<Activity>
) : BannerAdapter {
    override var showListener: AdapterShowListener? = null
    override var loadListener: LoadableListener? = null
    override var view: View? = null
    override var networkImpressionAware: Boolean = false
    /**
     * Random id generated once per adapter instance and shared with the resolver, which sets it as
     * the object id on the load options it builds.
     */
    private val unityRequestId = UUID.randomUUID().toString()
    private var bannerView: BannerView? = null

    private val adLoadOptionsResolver = AdLoadOptionsResolver(
        adStringService = AdStringServiceDefault(),
        loadParams = loadParams,
        unityRequestId = unityRequestId
    )

    private val bannerListener = object : BannerView.Listener() {
        override fun onBannerLoaded(bannerAdView: BannerView) {
            XMediatorLogger.info(Category.unity) { "onBannerLoaded: placementId: ${bannerAdView.placementId}" }
            loadListener?.onLoaded()
        }

        override fun onBannerFailedToLoad(
            bannerAdView: BannerView?,
            errorInfo: BannerErrorInfo
        ) {
            XMediatorLogger.info(Category.unity) { "onBannerFailedToLoad: ${errorInfo.errorMessage} " }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = errorInfo.errorCode.ordinal,
                    message = errorInfo.errorMessage
                )
            )
        }

        override fun onBannerClick(bannerAdView: BannerView?) {
            showListener?.onClicked()
        }

        // Shown events are not forwarded, so in this adapter the show listener receives only
        // clicks.
        override fun onBannerShown(bannerAdView: BannerView?) {}
    }

    override fun load() {
        val activity = activityWeakReference.get()
        // The activity is held weakly; if it has already been collected, loading fails right away
        // and no BannerView is created.
        if (activity == null) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    message = "MISSING_ACTIVITY"
                )
            )
        } else {
            // The banner is created and published as view before the options are resolved, so view
            // stays set even if resolution later fails.
            bannerView = BannerView(
                activity,
                loadParams.placementId,
                getBannerSize()
            ).apply {
                listener = bannerListener
            }.also {
                view = it
            }
            adLoadOptionsResolver.resolve {
                when (it) {
                    is Either.Error -> loadListener?.onFailedToLoad(it.error)
                    // bannerView is cleared when destroy() runs before the load options are resolved
                    is Either.Success -> bannerView?.load(it.value) ?: loadListener?.onFailedToLoad(
                        AdapterLoadError.RequestFailed(message = "DESTROYED_BEFORE_LOAD")
                    )
                }
            }
        }
    }

    /**
     * Width and height pass through unchanged, for example a 320 by 50 BannerSize becomes
     * UnityBannerSize(320, 50).
     */
    private fun getBannerSize(): UnityBannerSize =
        UnityBannerSize(bannerSize.width, bannerSize.height)

    override fun destroy() {
        // Cancelling first stops any markup fetch still pending for this banner before the banner
        // itself is destroyed.
        adLoadOptionsResolver.cancel()
        bannerView?.destroy()
        bannerView = null
    }
}
