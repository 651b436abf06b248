/*
 * Runs a rewarded ad through a shared full-screen loader and rejects a load whose unit id is
 * already held by another live rewarded adapter. Each load claims the unit id in a class-wide set
 * and hands the load listener to the loader. The show and reward listeners are attached only when
 * showing. Destroying the adapter gives the claim back, which lets a later adapter load that unit
 * id again.
 */
package com.drabenex.xmediator.mediation.mintegral

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.mintegral.domain.FullScreenCustomAdapter
import com.drabenex.xmediator.mediation.mintegral.utils.mintegral
import java.lang.ref.WeakReference

internal class MintegralRewardedAdapter(
    private val loadParams: MintegralLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
    private val fullScreenCustomAdapter: FullScreenCustomAdapter
) : RewardedAdapter() {

    /**
     * Tracks whether this instance owns the claim, so only the owner removes the unit id.
     */
    private var wasAdded = false

    override fun onLoad() {
        XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onLoad unitId: ${loadParams.unitId}" }

        val activity = activityWeakReference.get()
        val unitId = loadParams.unitId

        when {
            activity == null -> {
                XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onLoad activity is null" }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = "MISSING_ACTIVITY"))
            }

            // The id is added before the load starts, so a second onLoad for the same id fails
            // with ALREADY_LOADED even while the first is still loading.
            adUnitsInUse.contains(unitId).not() -> {
                wasAdded = true
                adUnitsInUse.add(unitId)
                loadFullscreen(activity)
            }

            else -> {
                XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onLoad ALREADY_LOADED" }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = "ALREADY_LOADED"))
            }
        }
    }

    private fun loadFullscreen(activity: Activity) {
        // Captured once here, so a listener assigned after onLoad does not reach the loader.
        fullScreenCustomAdapter.loadListener = loadListener
        fullScreenCustomAdapter.load(activity, loadParams)
    }

    override fun isReady(): Boolean = fullScreenCustomAdapter.isReady()

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onShowed unitId: ${loadParams.unitId}" }
        // The reward listener is forwarded before show(), so reward callbacks during the ad can
        // reach it.
        fullScreenCustomAdapter.rewardedListener = rewardListener
        fullScreenCustomAdapter.showListener = showListener
        fullScreenCustomAdapter.show()
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onDestroy unitId: ${loadParams.unitId}" }
        // Destroying an adapter that never claimed the id leaves both the set and the shared
        // loader untouched.
        if (wasAdded) {
            adUnitsInUse.remove(loadParams.unitId)
            fullScreenCustomAdapter.destroy()
        }
    }

    companion object {
        // Unit ids currently held by a loaded rewarded adapter
        private val adUnitsInUse = HashSet<String>()
    }
}
