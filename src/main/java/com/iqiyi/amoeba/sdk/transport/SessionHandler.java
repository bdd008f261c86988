/*
 * Callbacks for data, close and errors; PacketConnection calls them from tick and close.
 */
package com.iqiyi.amoeba.sdk.transport;

import io.netty.buffer.ByteBuf;

/**
 * Receives what happens on a PacketConnection.
 */
public interface SessionHandler {
    void handleData(ByteBuf data, PacketConnection connection);

    void handleClose(PacketConnection connection);

    void handleException(Throwable error, PacketConnection connection);
}
