/*
 * Adapts an IronSource demand-only rewarded video instance to the mediation RewardedAdapter
 * contract. It uses the same register-then-load flow with IronSourceRewardedManager: onLoad
 * installs the manager as the SDK rewarded listener, registers this adapter's Listener by instance
 * id and starts the load. Listener maps SDK callbacks to load, show and reward calls.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError

import java.lang.ref.WeakReference

@Suppress("MagicNumber")
internal class IronSourceRewardedAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val loadParams: IronSourceLoadParams
) : RewardedAdapter() {

    /**
     * A strong reference that keeps the manager's weak entry alive for the adapter's lifetime, and
     * the identity unregisterAdapter compares against.
     */
    private val listener = Listener()

    override fun isReady(): Boolean = IronSource.isISDemandOnlyRewardedVideoAvailable(loadParams.instanceId)

    override fun onLoad() {
        // Installed on every call, even when the load then fails for want of an activity.
        IronSource.setISDemandOnlyRewardedVideoListener(IronSourceRewardedManager)

        val activity = activityWeakReference.get()

        if (activity == null) {
            // No registration happens on this path, so onDestroy has nothing to remove.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY"))
        } else {
            // Only one adapter per IronSource instance id may be loading at a time
            if (IronSourceRewardedManager.registerAdapter(loadParams.instanceId, listener)) {
                IronSource.loadISDemandOnlyRewardedVideo(activity, loadParams.instanceId)
            } else {
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "ALREADY_LOADED"))
            }
        }
    }

    override fun onShowed(activity: Activity) {
        // Shown by instance id only; the activity parameter goes unused.
        IronSource.showISDemandOnlyRewardedVideo(loadParams.instanceId)
    }

    override fun onDestroy() {
        // Does nothing unless the entry for this id still holds this Listener, so an adapter
        // refused with ALREADY_LOADED cannot clear the loading adapter's entry.
        IronSourceRewardedManager.unregisterAdapter(loadParams.instanceId, listener)
    }

    /**
     * Inner class, so every callback goes to this adapter's listeners whatever instanceId it
     * carries.
     */
    inner class Listener : RewardedAdapterListener {
        override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun onRewardedVideoAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
            // Load failures log at info level and forward both the SDK error code and message.
            XMediatorLogger.info(Category.ironSource) { "onRewardedVideoAdLoadFailed: ${ironSourceError.errorMessage} - $loadParams" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = ironSourceError.errorCode,
                    message = ironSourceError.errorMessage
                )
            )
        }

        override fun onRewardedVideoAdOpened(instanceId: String) {
            showListener?.onShowed()
        }

        override fun onRewardedVideoAdClosed(instanceId: String) {
            showListener?.onDismissed()
        }

        override fun onRewardedVideoAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) { "onRewardedVideoAdShowFailed: ${ironSourceError.errorMessage} - $loadParams" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorCode = ironSourceError.errorCode))
        }

        override fun onRewardedVideoAdClicked(instanceId: String) {
            showListener?.onClicked()
        }

        override fun onRewardedVideoAdRewarded(instanceId: String) {
            // Rewards go to rewardListener, apart from the show lifecycle callbacks.
            rewardListener?.onEarnReward()
        }
    }
}
