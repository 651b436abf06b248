/*
 * Carries an ad count; equality and hash code depend on that count alone, so two instances with
 * the same count are equal and hash alike.
 */
package com.weldedor.android.xmediator.core.internal;

public final class CacheStats {
    public final int adCount;

    public CacheStats(int adCount) {
        this.adCount = adCount;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also returns false for null.
        if (!(obj instanceof CacheStats)) {
            return false;
        }
        CacheStats other = (CacheStats) obj;
        return this.adCount == other.adCount;
    }

    public final int hashCode() {
        return Integer.hashCode(this.adCount);
    }

    public final String toString() {
        return "CacheStats(adCount=" + this.adCount + ')';
    }
}
