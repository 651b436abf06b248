/*
 * Defines the retry backoff options shown here: a shared Disabled singleton with no data, and an
 * Enabled value holding an initial delay, a multiplier and a cap. Enabled acts as a plain value
 * type. Its equals, hashCode and toString all cover exactly these three fields, so two policies
 * built from the same numbers compare equal and hash alike.
 */
package com.weldedor.android.xmediator.core.internal;

/**
 * Backoff behavior for event retries: either disabled or exponential with the given parameters.
 */
public interface BackoffPolicy {
    final class Disabled implements BackoffPolicy {
        public static final BackoffPolicy.Disabled INSTANCE = new BackoffPolicy.Disabled();
    }

    final class Enabled implements BackoffPolicy {
        public final int initialDelay;
        public final float multiplier;
        public final int maxDelay;

        public Enabled(int initialDelay, float multiplier, int maxDelay) {
            this.initialDelay = initialDelay;
            this.multiplier = multiplier;
            this.maxDelay = maxDelay;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof BackoffPolicy.Enabled)) {
                return false;
            }
            BackoffPolicy.Enabled other = (BackoffPolicy.Enabled) o;
            if (initialDelay != other.initialDelay) {
                return false;
            }
            // Float.compare is used instead of ==, so NaN multipliers count as equal to each other
            // and 0.0f differs from -0.0f, which stays consistent with Float.hashCode in hashCode.
            if (Float.compare(multiplier, other.multiplier) != 0) {
                return false;
            }
            return maxDelay == other.maxDelay;
        }

        @Override
        public final int hashCode() {
            // Folds the three fields with the usual factor of 31, in the same field order that
            // equals checks them.
            return 31 * (31 * initialDelay + Float.hashCode(multiplier)) + maxDelay;
        }

        @Override
        public final String toString() {
            return "Enabled(initialDelay=" + initialDelay + ", multiplier=" + multiplier + ", maxDelay=" + maxDelay + ')';
        }
    }
}
