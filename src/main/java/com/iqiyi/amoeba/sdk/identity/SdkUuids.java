/*
 * Holds two fixed UUIDs, parsed once at class load, named for a service and a characteristic.
 */
package com.iqiyi.amoeba.sdk.identity;

import java.util.UUID;

public class SdkUuids {

    public static final UUID SERVICE_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

}
