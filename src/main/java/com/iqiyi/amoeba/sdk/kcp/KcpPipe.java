package com.iqiyi.amoeba.sdk.kcp;

/**
 * double kcp Pipe
 */
public class KcpPipe {
	private io.netty.channel.ChannelPipeline input;
	private io.netty.channel.ChannelPipeline output;

	/**
	 * flushes the output side, then the input side
	 */
	public void flush(){
		output.flush();
		input.flush();
	}
}
