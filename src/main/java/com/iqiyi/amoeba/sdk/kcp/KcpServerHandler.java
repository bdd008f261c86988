package com.iqiyi.amoeba.sdk.kcp;

import android.util.Log;

import com.iqiyi.amoeba.sdk.transport.ConnectionBase;
import com.iqiyi.amoeba.sdk.transport.PacketConnection;

public class KcpServerHandler extends ConnectionBase {
	/**
	 * TAG
	 */
	private static String TAG="AmoebaKcpServer";

	/**
	 * Echoes each received packet back on the same connection; data.release() runs only after the write
	 * call returns.
	 */
	@Override
	public void handleData(io.netty.buffer.ByteBuf data, PacketConnection connection) {
		connection.write(data);
		data.release();
	}

	@Override
	public void handleClose(PacketConnection connection) {
		Log.i(TAG, "handleClose");
	}

	@Override
	public void handleException(Throwable error, PacketConnection connection) {
		Log.i(TAG, "handleException");
	}

}
