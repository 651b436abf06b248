/*
 * Runs one-time setup of the LevelPlay ad SDK as a suspend call that returns an Either instead of
 * throwing. initialize parses the raw params, and only valid params go on to the IronSource init
 * check. After that check it reads toggles, sets consent, registers impression handling,
 * optionally enables the test suite and disables adapters. It then starts LevelPlay.init and
 * suspends until the listener resumes the continuation. Only a successful init stores lastAppKey
 * and applies the user segment, and isInitialized reads that stored key to decide whether a later
 * request may reuse the SDK.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.ironsource.IronSourceSdkInitChecker
import com.drabenex.xmediator.mediation.levelplay.utils.AdapterDisabler
import com.drabenex.xmediator.mediation.levelplay.utils.LevelPlayConsentUtils
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import java.lang.ref.WeakReference

internal object LevelPlayInitializer {

	private var lastAppKey: String? = null

	fun isInitialized(initParams: LevelPlayInitParams): Either<AdapterLoadError, Boolean> {
		// Copied to a local so the nullable var can be smart-cast. For example, stored "A" with
		// requested "B" gives ReInitialization, stored "A" with requested "A" gives success(true),
		// and nothing stored gives success(false).
		val lastAppKey = lastAppKey
		// Already initialized with a different app key
		if (lastAppKey != null && lastAppKey.takeIf { it != initParams.appKey } != null) {
			return error(AdapterLoadError.ReInitialization)
		}
		return success(lastAppKey != null)
	}

	/**
	 * Each mapSuspend step runs only on a success result, so a parse failure from createFrom is
	 * returned as-is and the SDK is never touched.
	 */
	suspend fun initialize(
		params: Map<String, Any?>,
		activity: WeakReference<Activity>,
		applicationContext: Context
	): Either<AdapterLoadError, Unit> =
		LevelPlayInitParams.createFrom(params)
			.mapSuspend { params ->
				initLevelPlay(
					initParams = params,
					activity = activity,
					applicationContext = applicationContext
				)
			}

	fun updateUserId(userId: String) {
		XMediatorLogger.debug(debugCategory) { "Updating user id to: $userId" }
		LevelPlay.setDynamicUserId(userId)
	}

	private suspend fun initLevelPlay(
		initParams: LevelPlayInitParams,
		activity: WeakReference<Activity>,
		applicationContext: Context
	): Either<AdapterLoadError, Unit> =
		IronSourceSdkInitChecker.checkInit(javaClass)
			.mapSuspend {
				XMediatorLogger.info(debugCategory) { "Initializing SDK with params: $initParams" }
					.also {
						// Toggles must be read before setTestSuite below, because that method
						// checks LevelPlayToggles.enableIntegrationTestSuite. Consent is set here
						// so it is in place before LevelPlay.init is called.
						LevelPlayToggles.readFrom(initParams, applicationContext)
						LevelPlayConsentUtils.setupConsentBeforeInit(initParams.consent)
						LevelPlayImpressionDataHandler.register()
					}
				setTestSuite(applicationContext)
				initializeLevelPlaySdk(
					applicationContext = applicationContext,
					initParams = initParams,
					activity = activity
				)
					.mapSuspend {
						// Runs only after onInitSuccess, so a failed init never applies segment
						// properties.
						LevelPlaySegmentSetter.configure(initParams.userCustomProperties)
						success(Unit)
					}
			}

	private suspend fun initializeLevelPlaySdk(
		applicationContext: Context,
		initParams: LevelPlayInitParams,
		activity: WeakReference<Activity>
	): Either<AdapterLoadError, Unit> =
		wrapCallback { safeContinuation ->
			disableAdapters(initParams)
			// Prefers the Activity and falls back to the application context once the weak
			// reference has been cleared.
			initializeSdk(
				context = activity.get() ?: applicationContext,
				appKey = initParams.appKey,
				userId = initParams.userId,
				safeContinuation = safeContinuation
			)
		}

	private fun initializeSdk(
		context: Context,
		appKey: String,
		userId: String?,
		safeContinuation: SafeContinuation<Either<AdapterLoadError, Unit>>
	) {
		val builder = LevelPlayInitRequest.Builder(appKey)
		// The user id goes both to the dynamic user id and to the init request. A null userId sets
		// neither.
		userId?.run {
			LevelPlay.setDynamicUserId(this)
			builder.withUserId(this)
		}
		// Exactly one listener callback resumes the suspended wrapCallback, turning the SDK
		// callback into the Either result.
		LevelPlay.init(context, builder.build(), object : LevelPlayInitListener {
			override fun onInitFailed(error: LevelPlayInitError) {
				XMediatorLogger.error(Category.levelPlay) { "LevelPlay SDK failed to initialize: $error" }
				safeContinuation.resume(
					error(AdapterLoadError.Initialization)
				)
			}

			override fun onInitSuccess(configuration: LevelPlayConfiguration) {
				// Stored only on success, so after a failed init isInitialized still reports false
				// and a retry with any key is allowed.
				lastAppKey = appKey
				XMediatorLogger.info(Category.levelPlay) { "LevelPlay SDK initialized with appKey: $appKey" }
				safeContinuation.resume(success(Unit))
			}
		})
	}

	private fun setTestSuite(applicationContext: Context) {
		if (LevelPlayToggles.enableIntegrationTestSuite) {
			LevelPlay.validateIntegration(applicationContext)
			LevelPlay.setMetaData("is_test_suite", "enable")
		}
	}

	private fun disableAdapters(params: LevelPlayInitParams) {
		// Adapters are disabled only when both the permission flag and a non-null list are
		// present.
		if (params.adaptersCanBeDisabled && params.adaptersDisabled != null) {
			XMediatorLogger.debug(Category.levelPlay) { "disabling adapters: ${params.adaptersDisabled}" }
			AdapterDisabler.disableAdapters(params.adaptersDisabled)
		}
	}
}
