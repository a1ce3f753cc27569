package com.bosch.ebike.app.common.location

import com.bosch.ebike.app.common.system.LockServiceStatus

/**
 * Status of the lock service.
 *
 * @property lockServiceState state of the lock service
 * @property locked whether the device is locked
 */
class LockStatus(val lockServiceState: LockServiceStatus?, val locked: Boolean)
