package com.bosch.ebike.app.common.location

import com.bosch.ebike.app.common.system.LockErrorType
import com.bosch.ebike.app.common.system.LockServiceStatus

/**
 * Contains the error information for the service info.
 *
 * @param state                  the result of the service as a enum value.
 * @param lockServiceErrorType   the error of the service in case of a defined error.
 */
class LockServiceInfo(
        val state: LockServiceStatus?,
        val lockServiceErrorType: LockErrorType
) {

    /**
     * Secondary constructor for callers with no specific error; the error type defaults to
     * UNKNOWN.
     */
    constructor(lockServiceStatus: LockServiceStatus) : this(lockServiceStatus, LockErrorType.UNKNOWN)
}
