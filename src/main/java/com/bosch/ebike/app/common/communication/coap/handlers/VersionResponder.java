/*
 * Answers a CoAP request with the app version and the OS version, both taken from
 * VersionInfoProvider and packed as the software and operation software versions of one Version
 * message from the coap protobuf package. If either version is null, the request is answered with
 * INTERNAL_SERVER_ERROR instead, over the same transport the request used.
 */
package com.bosch.ebike.app.common.communication.coap.handlers;

import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapResponse;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.communication.coap.protobuf.VersionProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.VersionProtos.Version;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Response;

public class VersionResponder implements CoapRouter.EndpointHandler {

    private final VersionInfoProvider versionInfo;

    public VersionResponder(VersionInfoProvider versionInfo) {
        this.versionInfo = versionInfo;
    }

    @Override
    public CoapResponse createResponse(CoapRequest request) {
        VersionProtos.Version appVersion = versionInfo.getAppVersion();
        CoapMessageFactory messageFactory = CoapMessageFactory.getInstance();
        // The app version is checked first; when it is null, the OS version is never read.
        if (null == appVersion) {
            Response response = messageFactory.createResponse(request.getMessage(), CoAP.ResponseCode.INTERNAL_SERVER_ERROR);
            return new CoapResponse(response, request.getTransport());
        }

        VersionProtos.Version systemVersion = versionInfo.getSystemVersion();
        if (systemVersion == null) {
            Response response = messageFactory.createResponse(request.getMessage(), CoAP.ResponseCode.INTERNAL_SERVER_ERROR);
            return new CoapResponse(response, request.getTransport());
        }

        // Two different protobuf types are named Version here: the imported one is the coap
        // message, while VersionProtos.Version is the provider's type, so each of the four fields
        // is copied across by hand.
        Version version = Version.newBuilder()
                .setSoftwareVersion(VersionProtos.Version.newBuilder()
                        .setMajor(appVersion.getMajor())
                        .setMinor(appVersion.getMinor())
                        .setBugfix(appVersion.getBugfix())
                        .setInternal(appVersion.getInternal()))
                .setOperationSoftwareVersion(VersionProtos.Version.newBuilder()
                        .setMajor(systemVersion.getMajor())
                        .setMinor(systemVersion.getMinor())
                        .setBugfix(systemVersion.getBugfix())
                        .setInternal(systemVersion.getInternal()))
                .build();

        Response response = messageFactory.createContentResponse(request.getMessage(), version.toByteArray());
        return new CoapResponse(response, request.getTransport());
    }
}
