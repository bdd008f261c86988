package com.iqiyi.amoeba.sdk.kcp;

/**
 * double kcp Pipe
 */
public class KcpPipe {
	private c.a.b.y input;
	private c.a.b.y output;

	/**
	 * flushes the output side, then the input side
	 */
	public void flush(){
		output.h();
		input.h();
	}
}
