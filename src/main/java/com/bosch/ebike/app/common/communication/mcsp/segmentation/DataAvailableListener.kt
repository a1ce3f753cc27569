/*
 * Signal to the transport that outgoing data is waiting to be pulled as frames.
 */
package com.bosch.ebike.app.common.communication.mcsp.segmentation

interface DataAvailableListener {
    fun onDataAvailable()
}
