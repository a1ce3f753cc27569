package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

/**
 * Base for states that only write to the bluetooth socket. Read and process always throw, so a
 * caller that invokes the wrong step for the current state gets an exception.
 */
public abstract class AbstractWriteState implements ProxyState {
	private static final String TAG = "s";

	/**
	 * This should never be reached
	 * 
	 * The AbstractWriteState does not implement a read method, it just writes to the bluetooth socket.
	 * 
	 * @throws Exception
	 */
	@Override
	public void read() throws Exception {
		throw new Exception("Wrong state exception: Cannot read from bluetooth in write to bluetooth state");
	}

	/**
	 * This should never be reached
	 * 
	 * The AbstractWriteState does not implement a process method, it just writes to the bluetooth socket.
	 * 
	 * @throws Exception
	 */
	@Override
	public void process() throws Exception {
        throw new Exception("Wrong state exception: Cannot process in write to bluetooth state");
    }
}
