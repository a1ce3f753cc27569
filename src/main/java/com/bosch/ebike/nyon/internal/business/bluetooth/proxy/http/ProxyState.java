package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

/**
 * One step of the proxy state machine. Each implementation supports only the operations that are
 * valid in its state.
 */
public interface ProxyState {

	/**
	 * Write data to the bluetooth socket
	 * 
	 * @throws Exception
	 */
	void write() throws Exception;

	/**
	 * Read data from the bluetooth socket
	 * 
	 * @throws Exception
	 */
	void read() throws Exception;

	/**
	 * Parse the request or response and take action based on the contents.
	 * 
	 * @throws Exception
	 */
	void process() throws Exception;
}
