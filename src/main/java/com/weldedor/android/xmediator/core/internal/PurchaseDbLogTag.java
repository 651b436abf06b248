/*
 * Holds the logging category tag used for purchase database messages.
 */
package com.weldedor.android.xmediator.core.internal;

import com.drabenex.xmediator.core.utils.logging.Category;

public final class PurchaseDbLogTag {
    public static final String tag = Category.of("PURCHASE-DB");
}
