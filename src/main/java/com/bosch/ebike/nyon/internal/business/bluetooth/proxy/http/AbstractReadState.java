package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

/**
 * Base for states that only read from the bluetooth socket. Process and write always throw, so
 * calling the wrong step for this state fails loudly.
 */
public abstract class AbstractReadState implements ProxyState {
	private static final String TAG = "p";

	/**
	 * This should never be reached
	 * 
	 * The AbstractReadState does not implement a process method, it just reads the bluetooth socket.
	 * 
	 * @throws Exception
	 */
	@Override
	public void process() throws Exception {
		throw new Exception("Wrong state exception: Cannot process in read state");
	}

	/**
	 * This should never be reached
	 * 
	 * The AbstractReadState does not implement a write method.
	 * 
	 * @throws Exception
	 */
	@Override
	public void write() throws Exception {
		throw new Exception("Wrong state exception: Cannot write to bluetooth in read state");
	}
}
