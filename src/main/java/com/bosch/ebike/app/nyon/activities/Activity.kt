/*
 * Holds one activity record as read from JSON, with each @Expose field bound to a snake_case key
 * and isSynced kept out of JSON. ActivityParser builds instances with a Gson that skips fields
 * without @Expose, ActivityHeader.Mapper condenses one into a header, and the isFinished extension
 * reads status. Equality and hashing are written out by hand over all twelve properties, so two
 * records count as equal only when their sync flag also matches.
 */
package com.bosch.ebike.app.nyon.activities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
data class Activity (

        @Expose
        @SerializedName("id")
        var id: String?,

        @Expose
        @SerializedName("start_time")
        var startTime: String,

        @Expose
        @SerializedName("end_time")
        var endTime: String?,

        @Expose
        @SerializedName("driving_time")
        var drivingTime: String?,

        @Expose
        @SerializedName("operation_time")
        var operationTime: String?,

        @Expose
        @SerializedName("total_distance")
        var totalDistance: Int,

        @Expose
        @SerializedName("calories")
        var calories: Int,

        @Expose
        @SerializedName("bui_serial")
        var buiSerial: String?,

        @Expose
        @SerializedName("status")
        var status: Int,

        @Expose
        @SerializedName("title")
        var title: String?,

        @Expose
        @SerializedName("type")
        var type: ActivityType,

        var isSynced: Boolean
) {

        /**
         * Folds each property into the result with the usual 31 multiplier, in declaration order,
         * and a null property adds 0. isSynced adds 1 or 0 last, so two records that differ only
         * in that flag hash exactly 1 apart.
         */
        override fun hashCode(): Int {
                var result = id?.hashCode() ?: 0
                result = 31 * result + (startTime?.hashCode() ?: 0)
                result = 31 * result + (endTime?.hashCode() ?: 0)
                result = 31 * result + (drivingTime?.hashCode() ?: 0)
                result = 31 * result + (operationTime?.hashCode() ?: 0)
                result = 31 * result + totalDistance
                result = 31 * result + calories
                result = 31 * result + (buiSerial?.hashCode() ?: 0)
                result = 31 * result + status
                result = 31 * result + (title?.hashCode() ?: 0)
                result = 31 * result + (type?.hashCode() ?: 0)
                result = 31 * result + (if (isSynced) 1 else 0)
                return result
        }

        /**
         * Compares the same twelve properties that hashCode uses, isSynced included, which keeps
         * the two consistent. A null or non-Activity argument gives false.
         */
        override fun equals(other: Any?): Boolean {
                if (this === other) return true

                return when (other) {
                        is Activity -> id == other.id
                                && startTime == other.startTime
                                && endTime == other.endTime
                                && drivingTime == other.drivingTime
                                && operationTime == other.operationTime
                                && totalDistance == other.totalDistance
                                && calories == other.calories
                                && buiSerial == other.buiSerial
                                && status == other.status
                                && title == other.title
                                && type == other.type
                                && isSynced == other.isSynced
                        else -> false
                }

        }

}
