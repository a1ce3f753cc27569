/*
 * Lock failures: too many locks, a bad activation time, or anything else.
 */
package com.bosch.ebike.app.common.system

enum class LockErrorType {
    TOO_MANY_LOCKS,
    INVALID_LOCK_ACTIVATION_TIME,
    UNKNOWN
}
