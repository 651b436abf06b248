/*
 * Initializes one mediation network, with at most one initialization running at a time, and builds
 * its ad-format adapters, passing each the current consent state and user data as map entries.
 * initialize first asks the network whether it is already set up. If not, it starts a single
 * shared job under initMutex that calls network.initialize, and every concurrent caller joins that
 * job and reads the same initResult. The create methods work only when the network is a
 * MediationNetwork and otherwise return UnsupportedType. Each copies the caller's settings and
 * layers consent keys, addConsentEntries output and, behind a toggle, custom user properties on
 * top, much as buildAdapterParams does for initialization params.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InitializableNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.XMediatorToggles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.lang.ref.WeakReference

/**
 * Holds one network and the providers whose state is read on every call; consent and user
 * properties are fetched fresh each time, so a change between calls reaches the next adapter or
 * initialization.
 */
internal class AdapterLoader(
    private val network: InitializableNetwork,
    private val dependencies: CoroutineDependencies,
    private val settings: AdapterSettings,
    private val consentProvider: ConsentProvider,
    private val adapterRegistry: AdapterRegistry,
    private val userPropertiesHolder: UserPropertiesHolder
) {

    /**
     * Shared initialization job; it starts unset, hence the ::initJob.isInitialized check, and is
     * replaced only when none exists or the last one is no longer active.
     */
    private lateinit var initJob: Job
    /**
     * Written by the job just before it completes, so it holds a value by the time any caller's
     * join returns; an Error stored here is returned by later calls without retrying.
     */
    private lateinit var initResult: Either<AdapterLoadError, Unit>
    /**
     * Makes checking initJob and launching a new one a single step, so two callers arriving
     * together cannot start two jobs.
     */
    private val initMutex: Mutex = Mutex()

    suspend fun initialize(
        config: AdapterConfig,
        application: Application,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, Unit> {
        // The already-initialized check gets the same params as initialize; an Error from the
        // check itself is returned as is, before any job is started.
        val isInitialized =
            when (val result = network.isInitialized(adapterParams = buildAdapterParams(config), application = application)) {
                is Either.Error -> return error(result.error)
                is Either.Success -> result.value
            }
        if (isInitialized) return success(Unit)

        // A stored failure short-circuits here, so once initialization has failed, later calls
        // return that Error unless the network reports itself initialized.
        if (::initResult.isInitialized && initResult is Either.Error) return initResult

        initMutex.withLock {
            // Example: caller A takes the lock and launches the job; caller B then takes the lock,
            // sees the job active and launches nothing, so both join one job and return the same
            // result. A job that has already finished is replaced by a new one.
            if (!::initJob.isInitialized || !initJob.isActive) {
                // The job runs in its own scope built from the dependencies' context, not the
                // caller's, so cancelling a waiting caller does not cancel the initialization.
                initJob = CoroutineScope(dependencies.coroutineContext.value).launch {
                    // A network that throws counts as a failed initialization, so every waiting
                    // caller gets an Error instead of an unset result.
                    initResult = try {
                        network.initialize(
                            config = settings.load(config),
                            application,
                            adapterParams = buildAdapterParams(config),
                            hostActivity = activity
                        )
                    } catch (exception: Exception) {
                        // Any Exception from settings.load, buildAdapterParams or
                        // network.initialize ends up here as the same Initialization error.
                        error(AdapterLoadError.Initialization)
                    }
                }
            }
        }
        // Joining happens outside the lock so other callers can reach the lock, find the running
        // job and wait on it too.
        initJob.join()
        return initResult
    }

    suspend fun createInterstitialAdapter(
        settings: Map<String, Any?>,
        application: Application,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // The network is smart-cast to MediationNetwork to reach its adapter factory; any other
        // InitializableNetwork cannot create adapters.
        return when (network) {
            is MediationNetwork -> {
                val consentData = consentProvider.getConsentState()
                val userProperties = userPropertiesHolder.userProperties

                network.createInterstitialAdapter(
                    settings.toMutableMap().apply {
                        // Each consent value is added only when known, so a null leaves the key
                        // absent rather than mapped to null.
                        consentData.consentData.hasUserConsent?.let {
                            put("com_drabenex_xmediator_has_user_consent", it)
                        }
                        consentData.consentData.doNotSell?.let {
                            put("com_drabenex_xmediator_do_not_sell", it)
                        }
                        consentData.consentData.isChildDirected?.let {
                            put("com_weldedor_xmediator_is_child_directed", it)
                        }
                        consentData.economicArea?.let {
                            put("com_drabenex_xmediator_economic_area", it)
                        }
                        addConsentEntries(this)
                        // Custom user properties are sent only while this toggle is on;
                        // userProperties was read once before the map was built.
                        if (XMediatorToggles.sendUserCustomPropertiesToAdapters) {
                            put("adapter_user_custom_properties", userProperties.customProperties.all)
                        }
                    },
                    application = application,
                    hostActivity = activity
                )
            }
            else -> error(AdapterLoadError.UnsupportedType)
        }
    }

    suspend fun createNativeAdapter(
        settings: Map<String, Any?>,
        application: Application,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, NativeAdapter> {
        return when (network) {
            is MediationNetwork -> {
                val consentData = consentProvider.getConsentState()
                val userProperties = userPropertiesHolder.userProperties
                // Builds the same settings map as the interstitial path, in the same order, before
                // calling the native factory.
                network.createNativeAdapter(
                    settings.toMutableMap().apply {
                        consentData.consentData.hasUserConsent?.let {
                            put("com_drabenex_xmediator_has_user_consent", it)
                        }
                        consentData.consentData.doNotSell?.let {
                            put("com_drabenex_xmediator_do_not_sell", it)
                        }
                        consentData.consentData.isChildDirected?.let {
                            put("com_weldedor_xmediator_is_child_directed", it)
                        }
                        consentData.economicArea?.let {
                            put("com_drabenex_xmediator_economic_area", it)
                        }
                        addConsentEntries(this)
                        if (XMediatorToggles.sendUserCustomPropertiesToAdapters) {
                            put("adapter_user_custom_properties", userProperties.customProperties.all)
                        }
                    },
                    application = application,
                    hostActivity = activity
                )
            }
            else -> error(AdapterLoadError.UnsupportedType)
        }
    }

    suspend fun createRewardedAdapter(
        settings: Map<String, Any?>,
        application: Application,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, RewardedAdapter> {
        return when (network) {
            is MediationNetwork -> {
                val consentData = consentProvider.getConsentState()
                val userProperties = userPropertiesHolder.userProperties
                // Same consent and custom-property layering as the other formats, passed to the
                // rewarded factory.
                network.createRewardedAdapter(
                    settings.toMutableMap().apply {
                        consentData.consentData.hasUserConsent?.let {
                            put("com_drabenex_xmediator_has_user_consent", it)
                        }
                        consentData.consentData.doNotSell?.let {
                            put("com_drabenex_xmediator_do_not_sell", it)
                        }
                        consentData.consentData.isChildDirected?.let {
                            put("com_weldedor_xmediator_is_child_directed", it)
                        }
                        consentData.economicArea?.let {
                            put("com_drabenex_xmediator_economic_area", it)
                        }
                        addConsentEntries(this)
                        if (XMediatorToggles.sendUserCustomPropertiesToAdapters) {
                            put("adapter_user_custom_properties", userProperties.customProperties.all)
                        }
                    },
                    application = application,
                    hostActivity = activity
                )
            }
            else -> error(AdapterLoadError.UnsupportedType)
        }
    }

    suspend fun createAppOpenAdapter(
        settings: Map<String, Any?>,
        application: Application,
        activity: WeakReference<Activity?>,
    ): Either<AdapterLoadError, AppOpenAdapter?> {
        return when (network) {
            is MediationNetwork -> {
                val consentData = consentProvider.getConsentState()
                // Unlike the other formats, this map gets no addConsentEntries call and no custom
                // user properties, and the result type allows a null adapter.
                network.createAppOpenAdapter(
                    settings.toMutableMap().apply {
                        // Consent values go through a ConsentConfiguration first; economicArea is
                        // later stored by its value field rather than as the object itself.
                        val consentConfiguration = ConsentConfiguration(
                            hasUserConsent = consentData.consentData.hasUserConsent,
                            doNotSell = consentData.consentData.doNotSell,
                            economicArea = consentData.economicArea,
                            isChildDirected = consentData.consentData.isChildDirected
                        )
                        // Consent values are collected separately and then merged into the settings
                        val consentParams = LinkedHashMap<String, Any>()
                        consentConfiguration.hasUserConsent?.let {
                            consentParams["com_drabenex_xmediator_has_user_consent"] = it
                        }
                        consentConfiguration.doNotSell?.let {
                            consentParams["com_drabenex_xmediator_do_not_sell"] = it
                        }
                        consentConfiguration.isChildDirected?.let {
                            consentParams["com_weldedor_xmediator_is_child_directed"] = it
                        }
                        consentConfiguration.economicArea?.let {
                            consentParams["com_drabenex_xmediator_economic_area"] = it.value
                        }
                        putAll(consentParams)
                        // Every toggle whose name starts with adapter_ is added as a true entry,
                        // after the consent keys, so it replaces any same-named key.
                        XMediatorToggles.all.filter { it.startsWith("adapter_") }.forEach { adapterToggle ->
                            put(adapterToggle, true)
                        }
                    },
                    application = application,
                    hostActivity = activity
                )
            }
            else -> error(AdapterLoadError.UnsupportedType)
        }
    }

    suspend fun createBannerAdapter(
        size: Banner.Size,
        settings: Map<String, Any?>,
        application: Application,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, BannerAdapter> {
        return when (network) {
            is MediationNetwork -> {
                // The public Banner.Size is converted to the domain BannerSize the network factory
                // expects, before the settings map is built.
                val bannerSize = BannerSize.from(size)
                val consentData = consentProvider.getConsentState()
                val userProperties = userPropertiesHolder.userProperties
                network.createBannerAdapter(
                    size = bannerSize,
                    settings.toMutableMap().apply {
                        consentData.consentData.hasUserConsent?.let {
                            put("com_drabenex_xmediator_has_user_consent", it)
                        }
                        consentData.consentData.doNotSell?.let {
                            put("com_drabenex_xmediator_do_not_sell", it)
                        }
                        consentData.consentData.isChildDirected?.let {
                            put("com_weldedor_xmediator_is_child_directed", it)
                        }
                        consentData.economicArea?.let {
                            put("com_drabenex_xmediator_economic_area", it)
                        }
                        addConsentEntries(this)
                        if (XMediatorToggles.sendUserCustomPropertiesToAdapters) {
                            put("adapter_user_custom_properties", userProperties.customProperties.all)
                        }
                    },
                    application = application,
                    hostActivity = activity
                )
            }
            else -> error(AdapterLoadError.UnsupportedType)
        }
    }

    /**
     * Produces the params used for both the initialized check and initialize: config.params
     * copied, consent keys, addConsentEntries, optional custom properties, then adapter_user_id,
     * which the create methods do not add.
     */
    private suspend fun buildAdapterParams(config: AdapterConfig): AdapterParams {
        val adapterParams = config.params.toMutableMap()
        val consentData = consentProvider.getConsentState()
        val userProperties = userPropertiesHolder.userProperties

        consentData.consentData.hasUserConsent?.let {
            adapterParams["com_drabenex_xmediator_has_user_consent"] = it
        }
        consentData.consentData.doNotSell?.let {
            adapterParams["com_drabenex_xmediator_do_not_sell"] = it
        }
        consentData.consentData.isChildDirected?.let {
            adapterParams["com_weldedor_xmediator_is_child_directed"] = it
        }
        consentData.economicArea?.let {
            adapterParams["com_drabenex_xmediator_economic_area"] = it
        }
        addConsentEntries(adapterParams)
        if (XMediatorToggles.sendUserCustomPropertiesToAdapters) {
            adapterParams["adapter_user_custom_properties"] = userProperties.customProperties.all
        }
        // adapter_user_id is set only when a user id exists; it goes last, so it replaces any same
        // key from config.params.
        userProperties.userId?.let { adapterParams["adapter_user_id"] = it }

        return adapterParams
    }
}
