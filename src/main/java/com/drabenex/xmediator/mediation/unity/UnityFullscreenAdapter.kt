/*
 * Wraps one Unity Ads fullscreen placement as a rewarded adapter; the network class also hands it
 * out for interstitials. Loading first resolves load options asynchronously and only then calls
 * UnityAds.load, and the load listener's callback is what makes isReady true. Showing posts
 * UnityAds.show to the main thread with show options that carry the same per-instance request id
 * used for loading. A companion registry shared by all instances holds that id from the start of
 * onLoad until load fails or the adapter is destroyed.
 */
package com.drabenex.xmediator.mediation.unity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.unity.infrastructure.AdStringServiceDefault
import com.drabenex.xmediator.mediation.unity.utils.IdsInUse
import com.drabenex.xmediator.mediation.unity.utils.unity
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import java.util.UUID

class UnityFullscreenAdapter(private val loadParams: UnityLoadParams) : RewardedAdapter() {

    /**
     * Volatile so that a write in onDestroy is seen by the resolve callback in onLoad, even when
     * the two run on different threads.
     */
    @Volatile
    private var isDestroyed = false
    /**
     * Random per instance, so only this adapter ever registers this id; it keys the registry, goes
     * to the options resolver and becomes the show objectId.
     */
    private val unityRequestId = UUID.randomUUID().toString()
    private val adLoadOptionsResolver = AdLoadOptionsResolver(AdStringServiceDefault(), loadParams, unityRequestId)
    private var isLoad = false

    override fun isReady(): Boolean = isLoad

    @Suppress("DEPRECATION")
    override fun onLoad() {
        // Trips only on a repeated onLoad of this same instance, including after a successful
        // load, since success never removes the id.
        if (requestIdInUse.isInUse(unityRequestId)) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error = "ALREADY_LOADED"))
            return
        }

        // Registered before the asynchronous resolve, so a second call made while resolving is
        // already rejected.
        requestIdInUse.add(unityRequestId, this)

        adLoadOptionsResolver.resolve { result ->
            when (result) {
                is Either.Error -> {
                    // Releasing the id lets the same instance retry onLoad after the options fail
                    // to resolve.
                    requestIdInUse.remove(unityRequestId)
                    loadListener?.onFailedToLoad(result.error)
                }

                is Either.Success -> {
                    // If the adapter was destroyed while resolving, neither UnityAds.load nor any
                    // listener is called.
                    if (!isDestroyed) UnityAds.load(
                        loadParams.placementId,
                        result.value,
                        unityLoadListener
                    )
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun createAdShowOptions(): UnityAdsShowOptions {
        XMediatorLogger.info(Category.unity) { "createAdShowOptions: $unityRequestId" }

        val showOptions = UnityAdsShowOptions()
        // Reuses the load request id so the show call refers to the same request that was loaded.
        showOptions.objectId = unityRequestId

        return showOptions
    }

    private val unityLoadListener = object : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String) {
            XMediatorLogger.info(Category.unity) { "onUnityAdsAdLoaded: $placementId" }

            isLoad = true
            loadListener?.onLoaded()
        }

        override fun onUnityAdsFailedToLoad(
            placementId: String,
            error: UnityAds.UnityAdsLoadError,
            message: String
        ) {
            XMediatorLogger.info(Category.unity) { "onUnityAdsFailedToLoad: $placementId - ${error.name} - $message" }
            // Releases the id so that this instance may load again after a failure.
            requestIdInUse.remove(unityRequestId)
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error = error.name))
        }
    }

    override fun onShowed(activity: Activity) {
        // Unity Ads must be shown from the main thread
        Handler(Looper.getMainLooper()).post {
            UnityAds.show(
                activity,
                loadParams.placementId,
                createAdShowOptions(),
                unityShowListener
            )
        }
    }

    private val unityShowListener = object : IUnityAdsShowListener {
        override fun onUnityAdsShowStart(placementId: String) {
            showListener?.onShowed()
        }

        override fun onUnityAdsShowClick(placementId: String) {
            showListener?.onClicked()
        }

        override fun onUnityAdsShowComplete(
            placementId: String,
            state: UnityAds.UnityAdsShowCompletionState
        ) {
            // Any other completion state, such as SKIPPED, still dismisses but grants no reward.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                rewardListener?.onEarnReward()
            }

            showListener?.onDismissed()
        }

        override fun onUnityAdsShowFailure(
            placementId: String,
            error: UnityAds.UnityAdsShowError,
            message: String
        ) {
            XMediatorLogger.warning(Category.unity) { "onUnityAdsShowFailure: $placementId - ${error.name} - $message" }
            // A failed show reports only onFailedToShow and never onDismissed.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error = error.name))
        }
    }

    override fun onDestroy() {
        // The flag is set before cancelling, so a resolve result that still arrives skips
        // UnityAds.load.
        isDestroyed = true
        adLoadOptionsResolver.cancel()
        val requestId = unityRequestId
        // Removes the entry only if this instance is the one registered under the id.
        if (requestIdInUse.isSameInstance(requestId, this)) requestIdInUse.remove(requestId)
    }

    companion object {
        // Request ids currently loading, shared by all adapter instances
        private val requestIdInUse = IdsInUse<UnityFullscreenAdapter>()
    }
}
