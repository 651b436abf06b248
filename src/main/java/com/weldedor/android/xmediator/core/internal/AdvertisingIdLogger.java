/*
 * Logs debug messages under the advertising-id category, prefixing each one with
 * "AdvertisingIdRetriever: ".
 */
package com.weldedor.android.xmediator.core.internal;

import com.drabenex.xmediator.core.utils.logging.XMediatorLogger;

import kotlin.jvm.functions.Function0;

public final class AdvertisingIdLogger {
    public static void logDebug(Function0 message) {
        // The message supplier is invoked only when the logger runs this lambda, not at the call
        // site.
        XMediatorLogger.INSTANCE.debug_brL6HTI(AdvertisingIdLogCategories.advertisingIdTag, () -> formatMessage(message));
    }

    public static final String formatMessage(Function0 message) {
        return "AdvertisingIdRetriever: " + ((String) message.invoke());
    }
}
