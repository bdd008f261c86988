/*
 * Stages of a send connection; FINDING, NOT_FOUND and FOUND_DEVICE count as still searching.
 */
package com.iqiyi.amoeba.send;

public enum SendState {
    FINDING, NOT_FOUND, FOUND_DEVICE, WAIT_FOR_CONNECTING, WAIT_FOR_CONFIRM, CONNECTED;

    public boolean isSearching() {
        return this == SendState.FINDING || this == SendState.NOT_FOUND
                || this == SendState.FOUND_DEVICE;
    }
}
