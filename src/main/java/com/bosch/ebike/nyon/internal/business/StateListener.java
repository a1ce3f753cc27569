/*
 * Declares callbacks to write data, optionally twice, and to report errors or rejection.
 */
package com.bosch.ebike.nyon.internal.business;

public interface StateListener {
    void writeData(boolean sendTwice);

    void onError();

    void onRejected();
}
