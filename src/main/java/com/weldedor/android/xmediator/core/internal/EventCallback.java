/*
 * A callback pair for an event outcome: success carries an id string and failure carries an error
 * code.
 */
package com.weldedor.android.xmediator.core.internal;

public interface EventCallback {
    void onSuccess(String screenGeneratedId);

    void onFailure(String errorCode);
}
