/*
 * Turns a set of short network keys into adapter class names and, for each one, loads the class
 * and replaces the loader stored on its Class object with an InterceptingClassLoader that throws
 * ClassNotFoundException for that name. disableAdapters stores the resolved set in
 * disabledAdapters and then applies it at once. Each class is handled inside its own try, so a
 * failure is logged and the other classes are still processed. A later call swaps only the classes
 * in its own set and restores none of the earlier swaps.
 */
package com.drabenex.xmediator.mediation.levelplay.utils

import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.debugCategory

object AdapterDisabler {

    /**
     * Keys are the names callers pass to disableAdapters, and values are the class names given to
     * Class.forName. A key that is not in this map is dropped without notice, so only these
     * entries can be disabled.
     */
    private val allLPAdapters = mapOf(
        "applovin"      to "com.ironsource.adapters.applovin.AppLovinAdapter",
        "aps"           to "com.ironsource.adapters.aps.APSAdapter",
        "bidmachine"    to "com.ironsource.adapters.bidmachine.BidMachineAdapter",
        "bigo"          to "com.ironsource.adapters.bigo.BigoAdapter",
        "chartboost"    to "com.ironsource.adapters.chartboost.ChartboostAdapter",
        "facebook"      to "com.ironsource.adapters.facebook.FacebookAdapter",
        "google"        to "com.ironsource.adapters.admob.AdMobAdapter",
        "hyprmx"        to "com.ironsource.adapters.hyprmx.HyprMXAdapter",
        "inmobi"        to "com.ironsource.adapters.inmobi.InMobiAdapter",
        "fyber"         to "com.ironsource.adapters.fyber.FyberAdapter",
        "maio"          to "com.ironsource.adapters.maio.MaioAdapter",
        "mintegral"     to "com.ironsource.adapters.mintegral.MintegralAdapter",
        "mobilefuse"    to "com.ironsource.adapters.MobileFuseAdapter",
        "moloco"        to "com.ironsource.adapters.moloco.MolocoAdapter",
        "ogury"         to "com.ironsource.adapters.ogury.OguryAdapter",
        "pangle"        to "com.ironsource.adapters.pangle.PangleAdapter",
        "smaato"        to "com.ironsource.adapters.smaato.SmaatoAdapter",
        "superawesome"  to "com.ironsource.adapters.superawesome.SuperAwesomeAdapter",
        "unityads"      to "com.ironsource.adapters.unityads.UnityAdsAdapter",
        "verve"         to "com.ironsource.adapters.verve.VerveAdapter",
        "vkadnetwork"   to "com.ironsource.adapters.mytarget.MyTargetAdapter",
        "vungle"        to "com.ironsource.adapters.vungle.VungleAdapter",
        "yandex"        to "com.ironsource.adapters.yandex.YandexAdapter",
    )

    /**
     * Null until the first disableAdapters call; after that it holds the class names from the
     * latest call, which may be an empty set.
     */
    private var disabledAdapters: Set<String>? = null

    fun disableAdapters(adaptersDisabled: Set<String>) {
        // Example: {"google", "unknown"} becomes {"com.ironsource.adapters.admob.AdMobAdapter"},
        // because the unknown key maps to null and mapNotNull drops it. Duplicate names collapse
        // in toSet.
        val lpAdapterDisabledSet = adaptersDisabled.mapNotNull { allLPAdapters[it] }.toSet()

        disabledAdapters = lpAdapterDisabledSet
        // Runs synchronously, so when disableAdapters returns, each listed adapter has either been
        // swapped or had its failure logged.
        applyCustomClassLoaderToSDK()
    }

    private fun applyCustomClassLoaderToSDK()  {
        // The safe call covers the null state before any set is stored. The try around each class
        // means one adapter that is not on the classpath, and so throws ClassNotFoundException,
        // does not stop the others.
        disabledAdapters?.forEach { disabledAdapter ->
            try {
                applyCustomClassloader(disabledAdapter)
            } catch (exception: Exception) {
                XMediatorLogger.error(debugCategory) {
                    "Failed to apply Custom ClassLoader for $disabledAdapter ${exception.message}"
                }
            }
        }
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    private fun applyCustomClassloader(disableClass: String) {

        // The class has to be loaded here because the swap edits its Class object. If it is not
        // present, this throws ClassNotFoundException, which the caller catches and logs.
        val adapterClass = Class.forName(disableClass)
        // Swaps the adapter class's loader for one that refuses to load it
        val classLoaderField = adapterClass.javaClass.getDeclaredField("classLoader")
        // The field is not public, so access must be opened before it can be read or written.
        classLoaderField.isAccessible = true

        val classLoader = classLoaderField.get(adapterClass)

        // Makes the swap idempotent: a class that an earlier call already wrapped is left as it
        // is, so loaders never nest.
        if (classLoader is InterceptingClassLoader) {
            return
        }

        // The new loader delegates every other name to the system class loader, not to the loader
        // it replaces.
        val defaultClassLoader = ClassLoader.getSystemClassLoader()
        classLoaderField.set(adapterClass, InterceptingClassLoader(defaultClassLoader, disableClass))

        XMediatorLogger.debug(debugCategory) {
            "Custom ClassLoader set for $disableClass"
        }
    }
}
