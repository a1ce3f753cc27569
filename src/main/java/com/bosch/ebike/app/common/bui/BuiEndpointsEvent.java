/*
 * Pairs a BUI serial number with its list of endpoint names; the fields are set only in the
 * constructor and never changed.
 */
package com.bosch.ebike.app.common.bui;

import java.util.List;

/**
 * Carries the endpoints reported by a BUI together with its serial number.
 */
public class BuiEndpointsEvent {
    private List<String> endpoints;
    private String serialNumber;

    public BuiEndpointsEvent(final String serialNumber, final List<String> endpoints) {
        this.serialNumber = serialNumber;
        this.endpoints = endpoints;
    }

    public List<String> getEndpoints() {
        return endpoints;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        // The text label reads BUI330EndPointsEvent, not the class name, which matters when
        // searching logs.
        return "BUI330EndPointsEvent{" +
                "endpoints=" + endpoints +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
