package com.weldedor.android.xmediator.core.internal;

/**
 * Ends a generated toString: appends the value and the closing char and returns the text.
 */
public final class StringBuilderUtils {
    public static String appendAndBuild(StringBuilder builder, int value, char end) {
        return builder.append(value).append(end).toString();
    }
}
