/*
 * Serves firmware to a connected device over CoAP through two routes. One route answers with the
 * version and size of the newest downloaded firmware file for the selected device. The other
 * returns a requested byte range of that file, wrapped in a protobuf message. Both routes look the
 * file up again on every request, through the downloader from Bui330Manager keyed by the selected
 * device's description, so a newer download is picked up without re-registering anything. After a
 * chunk is served with a success code, a FotaRequestEvent carrying the file size, start and length
 * is posted on the app event bus. Failures in lookup, parsing, range checks and reading are logged
 * and answered with CoAP error codes.
 */
package com.bosch.ebike.app.bui330.coap;

import android.content.Context;
import android.text.TextUtils;

import com.bosch.ebike.app.bui330.Bui330Manager;
import com.bosch.ebike.app.bui330.firmware.FirmwareDownloader;
import com.bosch.ebike.app.bui330.firmware.FirmwareDownloader.DownloadedFile;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapResponse;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.communication.coap.handlers.VersionInfoProvider;
import com.bosch.ebike.app.common.communication.coap.protobuf.VersionProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.VersionProtos.Version;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.AvailableFirmwareProtos.AvailableFirmware;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.FirmwareRequestProtos.FirmwareRequest;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.FirmwareResponseProtos.FirmwareResponse;
import com.bosch.ebike.app.common.location.FotaRequestEvent;
import com.bosch.ebike.app.common.locations.LocationGeocoder;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.AppLog;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.Response;
import org.greenrobot.eventbus.EventBus;

/**
 * Each path registered in the constructor maps to a handler that turns a CoapRequest into a
 * CoapResponse, using registerEndpoint from CoapRouter.
 */
public class FirmwareCoapHandler extends CoapRouter {

    private static final String TAG = "a";
    private byte[] lastSentBytes = null;

    public FirmwareCoapHandler(Context context, VersionInfoProvider versionInfoProvider,
                               UserManager userManager,
                               RestClient restClient, Persister persister,
                               ScheduledExecutorService executor, EventBus eventBus,
                               DeviceSelector deviceSelector, LocationGeocoder geocoder) {
        super(context, versionInfoProvider, userManager, restClient, eventBus, persister,
                executor, deviceSelector, geocoder);
        // The lambdas bind to this instance, so requests reach the private handlers below:
        // v1/available_firmware yields version and size metadata, and v1/firmware yields byte
        // chunks.
        registerEndpoint("v1/available_firmware", request -> handleEndpointList(request));
        registerEndpoint("v1/firmware", request -> handleBackendToken(request));
        // The endpoints route gets its own receiver, built from the device selector and whatever
        // getEndpoint returns for the same path.
        registerEndpoint("endpoints",
                new EndpointsRequestReceiver(deviceSelector, getEndpoint("endpoints")));
    }

    /**
     * The reply depends only on the selected device and not on the request payload; the request is
     * used only to address the response.
     */
    private CoapResponse handleEndpointList(CoapRequest requestContext) {
        // The device whose firmware is offered comes from getSelectedDevice on the system manager.
        BikeInfo deviceInfo = getActiveDevice();
        return buildAvailableFirmwareResponse(deviceInfo, requestContext);
    }

    /**
     * Returns null when the response failed, when the payload cannot be parsed or when no firmware
     * file is found, so the caller posts nothing in those cases.
     */
    private FotaRequestEvent buildDownloadProgress(BikeInfo deviceInfo, CoapRequest
            requestContext, boolean isSuccessResponse) {
        if (!isSuccessResponse) {
            return null;
        }
        try {
            // The payload was already parsed while building the chunk; it is parsed again here to
            // read start and length for the event.
            FirmwareRequest message = FirmwareRequest.parseFrom(
                    requestContext.getMessage().getPayload());
            // The file is looked up again, so the event's total size is that of the newest
            // download at this moment.
            File firmwareFile = findFirmwareFile(deviceInfo, Bui330Manager.getInstance()
                    .getNotifier());
            if (firmwareFile != null) {
                return new FotaRequestEvent(
                        deviceInfo, firmwareFile.length(), message.getStart(), message.getLength());
            }
        } catch (InvalidProtocolBufferException e) {
            AppLog.error(TAG, e);
        }
        return null;
    }

    /**
     * Replies with an AvailableFirmware message holding the parsed version and the file length in
     * bytes, for example a size of 524288 for a 512 KiB file.
     */
    private CoapResponse buildAvailableFirmwareResponse(BikeInfo deviceInfo, CoapRequest
            requestContext) {
        FirmwareDownloader firmwareDownloader = Bui330Manager.getInstance()
                .getNotifier();
        File file = findFirmwareFile(deviceInfo, firmwareDownloader);

        if (file == null) {
            return createErrorResponse(requestContext, ResponseCode.NOT_FOUND,
                    "No firmware available");
        } else {
            String filename = file.getName();
            if (TextUtils.isEmpty(filename)) {
                AppLog.error(TAG, "No version for filename: " + filename + ", " +
                        "requestContext: " + requestContext);
                return createErrorResponse(requestContext, ResponseCode.NOT_FOUND,
                        "No firmware available");
            }
            final VersionProtos.Version version = firmwareDownloader.parseVersion(file);
            // A file whose version the downloader cannot parse is treated as if no firmware
            // existed, giving NOT_FOUND rather than a server error.
            if (version == null) {
                AppLog.error(TAG, "No version for filename: " + filename + ", requestContext: " +
                        requestContext);
                return createErrorResponse(requestContext, ResponseCode.NOT_FOUND,
                        "No firmware available");
            } else {
                byte[] bytes;
                int fileSize = (int) file.length();
                AvailableFirmware firmware = AvailableFirmware.newBuilder()
                        .setVersion(version)
                        .setFileSize(fileSize)
                        .build();
                // Serialization problems surface as RuntimeException and become
                // INTERNAL_SERVER_ERROR with the payload error text.
                try {
                    bytes = firmware.toByteArray();
                    Response message =
                            CoapMessageFactory.getInstance().createContentResponse(
                                    requestContext.getMessage(), bytes);
                    return new CoapResponse(message, requestContext.getTransport());
                } catch (RuntimeException e) {
                    AppLog.error(TAG, "Failed to serialize " + requestContext, e);
                    return createErrorResponse(requestContext, ResponseCode
                            .INTERNAL_SERVER_ERROR, "Payload error");
                }
            }
        }
    }

    /**
     * Entry point for the v1/firmware route. A payload equal byte for byte to lastSentBytes gets a
     * null response, and any other request is served as a chunk.
     */
    private CoapResponse handleBackendToken(CoapRequest requestContext) {
        if (lastSentBytes != null && Arrays.equals(requestContext.getMessage().getPayload(),
                lastSentBytes)) {
            return null;
        }
        return handleSavedRouteList(requestContext);
    }

    /**
     * Serves the chunk first and only then decides on the progress event, because the event is
     * posted only for a success code; for example, a BAD_REQUEST for an out-of-range start posts
     * nothing.
     */
    private CoapResponse handleSavedRouteList(CoapRequest requestContext) {
        BikeInfo deviceInfo = getActiveDevice();
        CoapResponse response = buildFirmwareChunkResponse(deviceInfo, requestContext);
        FotaRequestEvent event = buildDownloadProgress(deviceInfo, requestContext, ResponseCode.isSuccess(response
                .getMessage().getCode()));
        if (event != null) {
            // The bus is taken from AppServices at the moment of posting.
            AppServices.getInstance().getEventBus().post(event);
        }
        return response;
    }

    /**
     * Checks the FirmwareRequest step by step (parse, version, file lookup, name match, range) and
     * returns the error of the first step that fails, or else the requested bytes in a
     * FirmwareResponse.
     */
    private CoapResponse buildFirmwareChunkResponse(BikeInfo deviceInfo, CoapRequest
            requestContext) {
        final FirmwareRequest message;
        try {
            message = FirmwareRequest.parseFrom(requestContext.getMessage()
                    .getPayload());
        } catch (InvalidProtocolBufferException e) {
            AppLog.error(TAG, "InvalidProtocolBufferException, Failed to deserialize " +
                    requestContext, e);
            return createErrorResponse(requestContext, ResponseCode.BAD_REQUEST,
                    "Malformed request");
        }

        final Version messageVersion = message.getVersion();
        if (messageVersion != null) {
            // Builds the dotted version to match against the file name; for example, major 1,
            // minor 2, bugfix 3 and internal 4 give 1.2.3.4.
            String version = messageVersion.getMajor() + "." + messageVersion.getMinor() + "." +
                    messageVersion.getBugfix() + "." + messageVersion.getInternal();
            final FirmwareDownloader downloader = Bui330Manager.getInstance().getNotifier();
            File firmwareFile = findFirmwareFile(deviceInfo, downloader);
            if (firmwareFile == null) {
                AppLog.error(TAG, "Firmware version not found, firmwareFile = null " +
                        requestContext);
                return createErrorResponse(requestContext, ResponseCode.NOT_FOUND,
                        "No firmware available");
            }
            String fileName = firmwareFile.getName();
            // Matching is a substring test on the newest file's name, so only the latest download
            // can be served, and a request for an older version gets NOT_FOUND.
            if (fileName.contains(version)) {
                final int length = message.getLength();
                final int offset = message.getStart();
                // Start must lie inside the file, length must be positive, and start plus length
                // must not pass the end. With a 1000-byte file, start 900 with length 200 reaches
                // 1100 and is rejected, while start 900 with length 100 ends exactly at 1000 and
                // passes. The sum is taken as long so large values cannot wrap to a negative int.
                if (offset >= firmwareFile.length() || length <= 0 || ((long) offset + length) > firmwareFile
                        .length()) {
                    AppLog.error(TAG, "Bad start/length " + requestContext);
                    return createErrorResponse(requestContext, ResponseCode.BAD_REQUEST,
                            "Bad start/length");
                }
                try {
                    // openFile gives a new stream for each request, and readBytes closes it on
                    // both success and failure.
                    final InputStream firmwareStream = downloader.openFile(firmwareFile);
                    final byte[] bytes = readBytes(firmwareStream, offset, length);
                    if (bytes == null || bytes.length != length) {
                        AppLog.error(TAG, "Reading bytes from stream error " + requestContext);
                        return createErrorResponse(requestContext, ResponseCode
                                .INTERNAL_SERVER_ERROR, "Serialization error");
                    }
                    // copyFrom copies the bytes into an immutable ByteString for the protobuf
                    // builder.
                    final ByteString byteString = ByteString.copyFrom(bytes);
                    final FirmwareResponse firmware =
                            FirmwareResponse
                            .newBuilder()
                            .setData(byteString)
                            .build();
                    final byte[] firmwareBytes = firmware.toByteArray();
                    final Response message1 =
                            CoapMessageFactory.getInstance().createContentResponse(
                                    requestContext.getMessage(),
                                    firmwareBytes);
                    return new CoapResponse(message1, requestContext.getTransport());
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is caught before its parent IOException, so a file
                    // vanishing between lookup and open gives NOT_FOUND. Read errors, including
                    // the EOFException thrown by readBytes, give INTERNAL_SERVER_ERROR.
                    AppLog.error(TAG, "FileNotFoundException " + requestContext, e);
                    return createErrorResponse(requestContext, ResponseCode.NOT_FOUND,
                            "Firmware version not found");
                } catch (IOException e) {
                    AppLog.error(TAG, "IOException, Serialization error " +
                            requestContext, e);
                    return createErrorResponse(requestContext, ResponseCode
                            .INTERNAL_SERVER_ERROR, "Serialization error");
                } catch (RuntimeException e) {
                    AppLog.error(TAG, "RuntimeException " + requestContext, e);
                    return createErrorResponse(requestContext, ResponseCode
                            .INTERNAL_SERVER_ERROR, "Runtime error");
                }
            } else {
                AppLog.error(TAG, "Firmware version not found " + requestContext);
                return createErrorResponse(requestContext, ResponseCode.NOT_FOUND,
                        "Firmware version not found");
            }
        } else {
            AppLog.error(TAG, "Version invalid " + requestContext);
            return createErrorResponse(requestContext, ResponseCode.BAD_REQUEST,
                    "Malformed request");
        }
    }

    /**
     * Returns the newest downloaded file for the device's description, or null when the downloader
     * has none.
     */
    private File findFirmwareFile(BikeInfo deviceInfo,
                                  final FirmwareDownloader firmwareDownloader) {
        final DownloadedFile downloadedFile = firmwareDownloader.findLatestDownload(deviceInfo
                .getDescription());
        return downloadedFile != null ? downloadedFile.getFile() : null;
    }

    private BikeInfo getActiveDevice() {
        return AppServices.getInstance().getSystemManager().getSelectedDevice();
    }

    // Reads exactly length bytes starting at offset and always closes the stream
    private byte[] readBytes(InputStream inputStream, int offset, int length)
            throws IOException {
        // The buffer is sized to the request up front, so callers must already have checked that
        // length is positive and lies within the file.
        final byte[] bytes = new byte[length];

        try {
            // A skip that moves fewer than offset bytes ends the read with EOFException rather
            // than returning data from the wrong position.
            long skipped = inputStream.skip(offset);
            if (skipped != offset) {
                throw new EOFException("EOF reached when skipping forward");
            }
            int pos = 0;
            // read may return fewer bytes than asked, so the loop continues at pos until length
            // bytes are in; for example, reads of 300 and then 212 fill a 512-byte request.
            while (pos < length) {
                int read = inputStream.read(bytes, pos, length - pos);
                if (read == -1) {
                    throw new EOFException("EOF reached when reading bytes");
                }
                pos += read;
            }
        } finally {
            inputStream.close();
        }
        return bytes;
    }
}
