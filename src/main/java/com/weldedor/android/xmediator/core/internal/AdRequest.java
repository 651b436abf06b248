/*
 * A final class AdRequest with a nested static final Builder class.
 */
package com.weldedor.android.xmediator.core.internal;

public final class AdRequest {
    public static final class Builder {
    }
}
