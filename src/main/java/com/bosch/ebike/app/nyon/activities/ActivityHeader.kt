/*
 * Condenses an Activity into four fields that Gson writes under camelCase names. Start time and
 * distance become numbers, and the status becomes a finished flag.
 */
package com.bosch.ebike.app.nyon.activities

import com.google.gson.annotations.SerializedName

/**
 * @see [Activity]
 * @suppress
 */
class ActivityHeader(

        @SerializedName("startTime")
        private val startTime: Long,

        @SerializedName("type")
        private val type: ActivityType,

        @SerializedName("totalDistance")
        private val totalDistance: Long,

        @SerializedName("isFinished")
        private val isFinished: Boolean

) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return when (other) {
            is ActivityHeader -> startTime == other.startTime && type == other.type
                    && totalDistance == other.totalDistance && isFinished == other.isFinished
            else -> false
        }
    }

    /**
     * Hashes the same four fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = startTime.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + totalDistance.hashCode()
        result = 31 * result + (if (isFinished) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "ActivityHeader(startTime=$startTime, type=$type, totalDistance=$totalDistance, isFinished=$isFinished)"
    }

    object Mapper {

        /**
         * startTime is parsed as a decimal Long: "1500000000" gives 1500000000L, while a
         * non-numeric value throws NumberFormatException. Status 1 gives isFinished true and any
         * other status gives false. The Int distance widens to Long.
         */
        fun fromActivity(source: Activity): ActivityHeader {
            return ActivityHeader(
                    startTime = source.startTime.toLong(),
                    type = source.type,
                    totalDistance = source.totalDistance.toLong(),
                    isFinished = source.isFinished()
            )
        }

    }

}
