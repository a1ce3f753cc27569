package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.bosch.ebike.nyon.internal.registry.NetworkMonitor;

import okhttp3.Response;

/**
 * Handler class for the GET Check URL call to check if the phone has internet connectivity.
 * It should respond with a proper HTTP response code to indicate if internet is available.
 *
 */
public class InternetCheckHandler extends PathHandler{

    private SessionController dataContract;

    public InternetCheckHandler(SessionController dataContract) {
        this.dataContract = dataContract;
    }

    @Override
    protected Response handlePath(final String path) {
        // Answers 503 with code -14 when offline; logout runs only once the check passes.
        if (!NetworkMonitor.getInstance().isOnline()) {
            return buildJsonResponse(503, "SERVICE UNAVAILABLE",
                    new ErrorResponse(-14, "Internet connection not available"));
        }
        dataContract.logout();
        return buildEmptyResponse(200, "OK");
    }
}
