/*
 * An immutable value object: the three values are fixed in the constructor and only read back.
 */
package com.velreren.cupid.model;

/** The signed-in member's state for the ad session: VIP level and passport. */
public class CupidMemberParam {
    private final short vip;
    private final String passportId;
    private final String passportCookie;

    /**
     * Nothing is checked, so null passport values and any vip number are kept as given.
     */
    public CupidMemberParam(short vip, String passportId, String passportCookie) {
        this.vip = vip;
        this.passportId = passportId;
        this.passportCookie = passportCookie;
    }

    public short getVip() {
        return vip;
    }

    public String getPassportId() {
        return passportId;
    }

    public String getPassportCookie() {
        return passportCookie;
    }
}
