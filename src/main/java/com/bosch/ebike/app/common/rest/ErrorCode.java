/*
 * Maps failed REST calls to one app-level ErrorCode, either from an HTTP status plus the JSON
 * error body or from the exception thrown by the call. The status picks a coarse code first, and
 * for 4xx responses the first error code in the body, when present and known, replaces it.
 */
package com.bosch.ebike.app.common.rest;

import android.content.Context;

import com.bosch.ebike.app.common.rest.dto.ApiError;
import com.bosch.ebike.app.common.rest.dto.ErrorResponse;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

public enum ErrorCode {
    // Generic error codes
    NO_NETWORK,
    ENDPOINT_NOT_FOUND,
    UNKNOWN_ERROR,
    NETWORK_ERROR,
    SERVER_ERROR,
    CLIENT_ERROR,

    // HTTP 401 and 403
    FORBIDDEN,

    // Server response error codes
    INVALID_INPUT_DATA,

    // User management error codes

    ACCOUNT_ALREADY_EXISTS,

    // Device management error codes

    BIKE_SENSOR_INITIALIZING_STATE,
    INVALID_PUK_OR_BIKE_SENSOR_COMBINATION,
    BIKE_SENSOR_USER_LIMIT_EXCEEDED,
    BIKE_SENSOR_DOES_NOT_EXIST,
    BIKE_SENSOR_USER_PENDING,
    BIKE_SENSOR_USER_ALREADY_ACTIVATED,
    RABBIT_MQ_CONNECTIVITY_IS_NOT_AVAILABLE,

    BIKE_SENSOR_OTHER_USER_PENDING,

    // Authentication error codes

    INCORRECT_PASSWORD,
    INVALID_AUTH_TOKEN,
    TOO_MANY_LOCKS,
    INVALID_LOCK_ACTIVATION_TIME,
    PASSWORD_NOT_CHANGED,
    ACCOUNT_LOCKED,
    ACCOUNT_LOCKED_FAILED_LOGINS,
    ACCOUNT_NOT_ACTIVATED,
    MD5_HASH_ERROR,

    // Force version update error-code

    APP_VERSION_BLOCKED;

    private static final String TAG = ErrorCode.class.getSimpleName();

    public static ErrorCode fromResponse(int responseCode, ResponseBody response) {
        // Integer division groups statuses: 404 gives 4 and reads the body, 503 gives 5 and never
        // reads it, and 302 or 200 fall to UNKNOWN_ERROR.
        int errorGroup = responseCode / 100;
        switch (errorGroup) {
            case 4:
                return fromStatusCode(responseCode, response);
            case 5:
                return serverError();
            default:
                return UNKNOWN_ERROR;
        }
    }

    public static ErrorCode fromException(Throwable t, Context context) {
        // Checks run from most to least specific; SSLHandshakeException and UnknownHostException
        // are both IOExceptions, so they must be tested before the generic IOException case.
        if (t instanceof SSLHandshakeException) {
            return ENDPOINT_NOT_FOUND;
        }
        if (t instanceof UnknownHostException) {
            // An unresolvable host while the device reports a connection points at the endpoint
            // rather than the network.
            if (AppUtils.isNetworkConnected(context)) {
                return ENDPOINT_NOT_FOUND;
            }
            return NO_NETWORK;
        }
        if (t instanceof IOException) {
            return NETWORK_ERROR;
        }
        return UNKNOWN_ERROR;
    }

    private static ErrorCode fromStatusCode(int statusCode, ResponseBody response) {
        ErrorCode errorCode;
        // 401 and 403 both map to FORBIDDEN; any 4xx status not listed, such as 409, becomes
        // CLIENT_ERROR.
        switch (statusCode) {
            case 400:
                errorCode = CLIENT_ERROR;
                break;
            case 401:
                errorCode = FORBIDDEN;
                break;
            case 404:
                errorCode = ENDPOINT_NOT_FOUND;
                break;
            case 403:
                errorCode = FORBIDDEN;
                break;
            default:
                errorCode = CLIENT_ERROR;
                break;
        }
        return refineWithBody(errorCode, response);
    }

    private static ErrorCode serverError() {
        return SERVER_ERROR;
    }

    /**
     * Body codes override the status mapping, e.g. a 403 whose body carries code 15 becomes
     * INVALID_AUTH_TOKEN, while an unlisted code such as 7 keeps the status-based value.
     */
    private static ErrorCode refineWithBody(ErrorCode errorCode, ResponseBody response) {
        Integer code = parseBodyErrorCode(response);
        if (code == null) {
            return errorCode;
        }
        switch (code) {
            case 401:
                // Body codes 401 and 100 both mean INCORRECT_PASSWORD, just as 121 and 1003 share
                // one value and 124 and 1006 share another.
                return INCORRECT_PASSWORD;
            case 9:
                return INVALID_INPUT_DATA;
            case 15:
                return INVALID_AUTH_TOKEN;
            case 96:
                return TOO_MANY_LOCKS;
            case 97:
                return INVALID_LOCK_ACTIVATION_TIME;
            case 100:
                return INCORRECT_PASSWORD;
            case 102:
                return PASSWORD_NOT_CHANGED;
            case 104:
                return ACCOUNT_LOCKED;
            case 105:
                return ACCOUNT_LOCKED_FAILED_LOGINS;
            case 106:
                return ACCOUNT_NOT_ACTIVATED;
            case 98:
                return APP_VERSION_BLOCKED;
            case 6:
                return ACCOUNT_ALREADY_EXISTS;

            case 120:
                return BIKE_SENSOR_INITIALIZING_STATE;
            case 121:
                return INVALID_PUK_OR_BIKE_SENSOR_COMBINATION;
            case 122:
                return BIKE_SENSOR_USER_LIMIT_EXCEEDED;
            case 123:
                return BIKE_SENSOR_DOES_NOT_EXIST;
            case 124:
                return BIKE_SENSOR_USER_PENDING;
            case 125:
                return BIKE_SENSOR_USER_ALREADY_ACTIVATED;
            case 130:
                return RABBIT_MQ_CONNECTIVITY_IS_NOT_AVAILABLE;
            case 1002:
                return BIKE_SENSOR_OTHER_USER_PENDING;
            case 1003:
                return INVALID_PUK_OR_BIKE_SENSOR_COMBINATION;
            case 1006:
                return BIKE_SENSOR_USER_PENDING;
            default:
                return errorCode;
        }
    }

    private static Integer parseBodyErrorCode(ResponseBody response) {
        // string() reads the whole body, so callers that still need the response must pass a
        // peeked copy.
        try {
            ErrorResponse errorResponse =
                    new Gson().fromJson(response.string(), ErrorResponse.class);

            // Only the first listed error counts; an empty body makes Gson return null and is
            // skipped.
            if (errorResponse != null && !errorResponse.getErrors().isEmpty()) {
                ApiError error = errorResponse.getErrors().get(0);
                AppLog.debug(TAG, error);
                return error.getCode();
            }
        } catch (IOException | JsonParseException e) {
            AppLog.error(TAG, e.getMessage());
        }
        // Unparseable or error-free bodies yield 0, which matches no case in refineWithBody, so
        // the status-based code stands.
        return 0;
    }
}
