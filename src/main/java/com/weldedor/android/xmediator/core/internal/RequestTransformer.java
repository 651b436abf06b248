/*
 * Contract for turning an AdRequest.Builder into an AdRequest.
 */
package com.weldedor.android.xmediator.core.internal;

public interface RequestTransformer {
    AdRequest transform(AdRequest.Builder request);
}
