/*
 * Lock-service states, each tied to a fixed integer code from 0 to 6.
 */
package com.bosch.ebike.app.common.system

enum class LockServiceStatus(val code: Int) {
    UNKNOWN(0),
    DEACTIVATED(1),
    ACTIVATED_WITH_SOUND(2),
    ACTIVATED_WITHOUT_SOUND(3),
    OFFBOARD(4),
    NOTSUPPORTED(5),
    UNRECOGNIZED(6);

    companion object Factory {
        /**
         * An unmatched code, such as 7, makes first throw NoSuchElementException.
         */
        @JvmStatic
        fun fromCode(code: Int): LockServiceStatus =
            LockServiceStatus.values().first { it.code == code }
    }
}
