/*
 * Defines two log category tags, created once when the class loads, one for capping and one for
 * capping metrics.
 */
package com.weldedor.android.xmediator.core.internal;

import com.drabenex.xmediator.core.utils.logging.Category;

public final class CappingLogCategories {
    public static final String cappingTag = Category.of("CAPPING");
    public static final String cappingMetricsTag = Category.of("CAPPING-METRICS");
}
