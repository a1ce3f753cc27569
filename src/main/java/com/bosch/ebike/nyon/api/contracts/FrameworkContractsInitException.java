/*
 * Unchecked exception thrown by FrameworkContracts.Builder.build when a contract is null.
 */
package com.bosch.ebike.nyon.api.contracts;

public class FrameworkContractsInitException extends RuntimeException {
    public FrameworkContractsInitException(String message) {
        super(message);
    }
}
