/*
 * Receives one outcome: completion, or failure with an integer error code.
 */
package com.iqiyi.amoeba.sdk.callback;

public interface StatusListener {
    void onComplete();

    void onError(int errorCode);
}
