/*
 * Three client kinds, each carrying an explicit int code.
 */
package com.velreren.cupid.constant;

/** Kind of client the ad session runs in; TV clients send no device identifiers. */
public enum CupidClientType {
    CLIENT_TYPE_GPHONE(0),
    CLIENT_TYPE_GTV(1),
    CLIENT_TYPE_TVSTICK(2);

    private final int value;

    CupidClientType(int value) {
        this.value = value;
    }

    /**
     * The codes are set explicitly, so reordering the constants leaves them unchanged.
     */
    public int value() {
        return value;
    }
}
