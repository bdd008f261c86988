/*
 * Stand-in for the device fingerprint service's default storage provider (a service of the app's
 * maker that cannot be had). The fingerprint stand-in needs nothing from it.
 */
package com.velreren.security.fingerprint.provider;

public class DefaultStorageProvider {
}
