package com.velreren.cupid;

/**
 * Delegate object handed to the ad SDK through Cupid.registerObjectAppDelegate; the SDK calls it
 * from native code, nothing in Java calls it.
 */
public interface IAdObjectAppDelegate {
}
