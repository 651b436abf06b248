package com.drabenex.xmediator.core.utils.logging;

/**
 * A log category is its tag: constructor_impl gives the tag back as it is.
 */
public final class Category {
    public static String constructor_impl(String tag) {
        return tag;
    }
}
