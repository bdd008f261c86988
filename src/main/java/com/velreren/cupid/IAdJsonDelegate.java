/*
 * Callback handed to the native side through Cupid.registerJsonDelegate, receiving either a slot's
 * JSON data or a slot type and error code.
 */
package com.velreren.cupid;

public interface IAdJsonDelegate {
    void OnSlotReady(String jsonData);

    void OnSlotFailed(int slotType, int errCode);
}
