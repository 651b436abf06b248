package com.drabenex.xmediator.core.utils.logging;

/**
 * A log category is its tag: Category.of gives the tag back as it is.
 */
public final class Category {
    public static String of(String tag) {
        return tag;
    }
}
