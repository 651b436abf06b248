/*
 * Wraps a shared full-screen loader as an interstitial and lets only one live adapter of this
 * class hold a given unit id. onLoad needs a live activity, then claims the unit id in the shared
 * set before the load listener and params go to the wrapped loader. onDestroy releases the claim
 * and destroys the loader only in the instance that made the claim.
 */
package com.drabenex.xmediator.mediation.mintegral

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.mintegral.domain.FullScreenCustomAdapter
import com.drabenex.xmediator.mediation.mintegral.utils.mintegral
import java.lang.ref.WeakReference

internal class MintegralInterstitialAdapter(
    private val loadParams: MintegralLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
    private val fullScreenCustomAdapter: FullScreenCustomAdapter
) : InterstitialAdapter() {

    /**
     * Set only once this instance has claimed its unit id, so onDestroy never frees another
     * adapter's claim.
     */
    private var wasAdded = false

    override fun onLoad() {
        XMediatorLogger.debug(Category.mintegral) { "call onLoad unitId: ${loadParams.unitId}" }

        val activity = activityWeakReference.get()
        val unitId = loadParams.unitId

        when {
            activity == null -> {
                XMediatorLogger.debug(Category.mintegral) { "MISSING_ACTIVITY unitId: ${loadParams.unitId}" }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = "MISSING_ACTIVITY"))
            }

            // Example: two adapters for unit "u1": the first adds "u1" and loads, and the second
            // fails with ALREADY_LOADED until the first is destroyed.
            adUnitsInUse.contains(unitId).not() -> {
                wasAdded = true
                adUnitsInUse.add(unitId)
                loadFullscreen(activity)
            }

            else -> {
                XMediatorLogger.debug(Category.mintegral) { "ALREADY_LOADED unitId: ${loadParams.unitId}" }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = "ALREADY_LOADED"))
            }
        }
    }

    private fun loadFullscreen(activity: Activity) {
        // The listener is copied at load time, so it must be set before onLoad.
        fullScreenCustomAdapter.loadListener = this@MintegralInterstitialAdapter.loadListener
        fullScreenCustomAdapter.load(activity, loadParams)
    }

    override fun isReady(): Boolean = fullScreenCustomAdapter.isReady()

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.mintegral) { "call onShowed unitId: ${loadParams.unitId}" }
        fullScreenCustomAdapter.showListener = this@MintegralInterstitialAdapter.showListener
        fullScreenCustomAdapter.show()
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.mintegral) { "call onDestroy unitId: ${loadParams.unitId}" }
        // False when loading failed on a missing activity or a taken unit id.
        if (wasAdded) {
            adUnitsInUse.remove(loadParams.unitId)
            fullScreenCustomAdapter.destroy()
        }
    }

    companion object {
        // Unit ids currently held by a loaded interstitial adapter
        private val adUnitsInUse = HashSet<String>()
    }
}
