/*
 * Holds the logging category tag used for event tracker messages.
 */
package com.weldedor.android.xmediator.core.internal;

import com.drabenex.xmediator.core.utils.logging.Category;

public final class EventTrackerLogTag {
    public static final String tag = Category.of("EVENT-TRACKER");
}
