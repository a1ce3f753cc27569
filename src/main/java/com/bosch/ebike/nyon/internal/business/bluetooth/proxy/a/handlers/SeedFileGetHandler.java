/*
 * Streams a file from the user data source as application/octet-stream, with the reply chosen by
 * the load result's status. OK streams the file, NOT_FOUND answers 404 and INTERNAL_ERROR answers
 * 500. Two private helpers log the file name and build those error replies.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.bosch.ebike.nyon.internal.user.FileLoadResult;

import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

/**
 * Handler class for the GET GPS Seed File request.
 */

public class SeedFileGetHandler extends PathHandler {

    private static final String TAG = SeedFileGetHandler.class.getSimpleName();
    private UserDataSource navigationContract;

    public SeedFileGetHandler(UserDataSource navigationContract) {
        this.navigationContract = navigationContract;
    }

    @Override
    protected Response handlePath(String path) {
        AppLog.info(TAG, "_____GET SEED-FILE_____");
        FileLoadResult result = navigationContract.getSession();
        // A null result or a null status skips the switch entirely.
        if (result != null && result.getStatus() != null) {
            switch (result.getStatus()) {
                case OK: {
                    FileInputStream stream = result.getStream();
                    // The file stream is wrapped in an Okio buffered source, so bytes are read
                    // only when the response body is consumed, not here.
                    BufferedSource source = Okio.buffer(Okio.source(stream));
                    try {
                        // The file channel's size becomes the body length and therefore the
                        // Content-Length header. Reading that size can throw IOException, which is
                        // turned into a 500 reply.
                        return buildStreamResponse(200, "OK",
                                ResponseBody.create(MediaType.parse("application/octet-stream"),
                                        stream.getChannel().size(),
                                        source));
                    } catch (IOException e) {
                        return streamFailed(result.getName(), e.getMessage());
                    }
                }
                case NOT_FOUND:
                    return gpsFileNotFound(result.getName());
                case INTERNAL_ERROR:
                   // An internal error passes an empty message, so the log line ends right after
                   // "message: ".
                   return  streamFailed(result.getName(), "");
            }
        }
        return null;
    }


    private Response gpsFileNotFound(final String path) {
        AppLog.info(TAG, "NO GPS file at path: " + path + " was found!");
        // Error code -10 with status 404 marks a missing seed file.
        return buildJsonResponse(404, "NOT FOUND",
                new ErrorResponse(-10, "GPS Seed-file is currently not available."));
    }

    private Response streamFailed(final String path, final String errorMsg) {
        AppLog.info(TAG, "IO Exception while streaming file at path: " + path + " message: " + errorMsg);
        // The client always receives the same fixed text with code -14; the IOException message
        // appears only in the log.
        return buildJsonResponse(500, "INTERNAL SERVER ERROR",
                new ErrorResponse(-14,
                        "Streaming of GPS seed-file has failed, due to an IO Exception."));
    }
}
