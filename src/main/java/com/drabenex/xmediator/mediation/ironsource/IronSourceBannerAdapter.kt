/*
 * Wraps an ironSource demand-only banner in the BannerAdapter contract. load creates the banner
 * layout, attaches the listener, exposes the layout as view and requests the instance. The
 * listener forwards load success or failure to loadListener, and shown and clicked events to
 * showListener. A companion set shared by every instance records claimed instance ids. While one
 * adapter holds an id, another adapter loading the same id fails with ALREADY_LOADED until the
 * first one's destroy releases it.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError
import java.lang.ref.WeakReference

class IronSourceBannerAdapter(
    private val activityWeakReference: WeakReference<Activity?>,
    private val loadParams: IronSourceLoadParams,
    private val bannerSize: BannerSize
) : BannerAdapter {

    override var loadListener: LoadableListener? = null
    override var networkImpressionAware: Boolean = false
    override var view: View? = null
    override var showListener: AdapterShowListener? = null
    private var ironSourceBanner: ISDemandOnlyBannerLayout? = null
    /**
     * True only while this adapter has claimed its instance id in adunitsInUse. destroy checks it
     * so that an adapter rejected with ALREADY_LOADED never frees or destroys another adapter's
     * instance.
     */
    private var wasAdded = false

    /**
     * The instanceId arguments are ignored, because each adapter requests only its own
     * loadParams.instanceId.
     */
    private val listener = object : ISDemandOnlyBannerListener {
        override fun onBannerAdLoaded(instanceId: String?) {
            XMediatorLogger.info(Category.ironSource) { "onLoad" }
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
            XMediatorLogger.info(Category.ironSource) { "onFailedToLoad ${error?.errorCode}" }
            // A null error gives a RequestFailed with a null code and a null message.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error?.errorCode, errorMessage = error?.errorMessage))
        }

        override fun onBannerAdShown(instanceId: String?) {
            showListener?.onShowed()
        }

        override fun onBannerAdClicked(instanceId: String?) {
            XMediatorLogger.debug(Category.ironSource) { "onClicked" }
            showListener?.onClicked()
        }

        // Only logged; neither listener is notified.
        override fun onBannerAdLeftApplication(instanceId: String?) {
            XMediatorLogger.info(Category.ironSource) { "onBannerAdLeftApplication" }
        }
    }

    override fun load() {
        XMediatorLogger.debug(Category.ironSource) { "onLoad" }
        // When the weak reference has been cleared, the load fails with MISSING_ACTIVITY before
        // any id is claimed.
        val activity = activityWeakReference.get()
        if (activity == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY"))
            return
        }

        // Example: adapters A and B both use instance "x". A adds "x" and loads, while B fails
        // with ALREADY_LOADED. After A's destroy, a new load by B succeeds.
        if (!adunitsInUse.contains(loadParams.instanceId)) {
            wasAdded = true
            adunitsInUse.add(loadParams.instanceId)
            ironSourceBanner = IronSource.createBannerForDemandOnly(activity, bannerSize.toAdSize())
            ironSourceBanner?.setBannerDemandOnlyListener(listener)
            // view is set to the layout before the load result arrives.
            view = ironSourceBanner
            IronSource.loadISDemandOnlyBanner(activity, ironSourceBanner, loadParams.instanceId)
        } else {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "ALREADY_LOADED"))
        }
    }

    override fun destroy() {
        XMediatorLogger.info(Category.ironSource) { "onDestroy" }

        // Releases the id and destroys the ironSource instance only if this adapter claimed it,
        // and resets the flag so a repeated destroy does nothing here.
        if (wasAdded) {
            adunitsInUse.remove(loadParams.instanceId)
            IronSource.destroyISDemandOnlyBanner(loadParams.instanceId)
        }
        wasAdded = false

        // Runs even for unclaimed adapters. view still refers to the layout afterwards.
        ironSourceBanner?.removeBannerListener()
        ironSourceBanner = null
    }

    /**
     * Phone maps to BANNER and Mrec maps to RECTANGLE. Tablet is built from the size's own width
     * and height, and any other size falls back to BANNER.
     */
    private fun BannerSize.toAdSize() = when (this) {
        BannerSize.Phone -> ISBannerSize.BANNER
        BannerSize.Tablet -> ISBannerSize(width, height)
        BannerSize.Mrec -> ISBannerSize.RECTANGLE
        else -> ISBannerSize.BANNER
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every IronSourceBannerAdapter in the
         * process.
         */
        internal val adunitsInUse = HashSet<String>()
    }
}
