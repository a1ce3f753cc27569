/*
 * Converts metre-based distances, elevations and speeds into display strings, numbers or
 * value-and-resource pairs. Each public method checks AppUtils.isMetricUnits on every call, so
 * changing the setting affects the next call without any reset. Metric output divides metres by
 * 1000 or passes values through unchanged. Imperial output goes through the private mile and feet
 * helpers. The mile helpers throw IllegalArgumentException for negative input, while the feet
 * helpers accept any sign.
 */
package com.bosch.ebike.app.util

import android.content.Context
import android.support.annotation.StringRes
import android.support.v4.util.Pair
import com.bosch.ebike.R
import com.bosch.ebike.app.common.util.AppUtils
import java.util.Locale

object DistanceFormatter {
    @JvmStatic
    @StringRes
    fun getDistanceUnitLabel(): Int = if (AppUtils.isMetricUnits()) R.string.general_kilometers_abbreviation else R.string.general_miles_abbreviation

    @JvmStatic
    @StringRes
    fun getAltitudeUnitRes(): Int = if (AppUtils.isMetricUnits()) R.string.general_meters_abbreviation else R.string.general_feet_abbreviation

    @JvmStatic
    @StringRes
    fun getSpeedUnitRes(): Int = if (AppUtils.isMetricUnits()) R.string.general_km_h else R.string.general_miles_hour_abbreviation

    @JvmStatic
    @StringRes
    fun getSpeedUnitLongRes(): Int = if (AppUtils.isMetricUnits()) R.string.general_in_kilometers_hour_abbreviation else R.string.general_in_miles_hour_abbreviation


    /**
     * Example with precision 1 in a dot-decimal locale: 12345 m gives "12.3 km" in metric, and
     * 12345 × 0.000621371192237 ≈ 7.67 gives "7.7 mi" in imperial. A negative distance throws only
     * in imperial mode.
     */
    @JvmStatic
    @JvmOverloads
    fun formatDistance(context: Context, distance: Long, precision: Int = 0): String =
            if (AppUtils.isMetricUnits()) {
                "${String.format(Locale.getDefault(), formatPattern(precision), distance / 1000f)} ${context.getString(R.string.general_kilometers_abbreviation)}"
            } else {
                "${String.format(Locale.getDefault(), formatPattern(precision), longMetersToMiles(distance))} ${context.getString(R.string.general_miles_abbreviation)}"
            }

    /**
     * Returns the same number as formatDistance without the unit text, paired with the unit's
     * string resource id so the caller can style each part separately.
     */
    @JvmStatic
    @JvmOverloads
    fun splitDistance(distance: Long, precision: Int = 0) =
            if (AppUtils.isMetricUnits()) {
                Pair(String.format(Locale.getDefault(), formatPattern(precision), (distance / 1000f)), R.string.general_kilometers_abbreviation)
            } else {
                Pair(String.format(Locale.getDefault(), formatPattern(precision), (longMetersToMiles(distance))), R.string.general_miles_abbreviation)
            }

    @JvmStatic
    fun formatAltitude(context: Context, elevation: Long) = if (AppUtils.isMetricUnits()) {
        // Metric prints the whole metre value as is, with no rounding or grouping.
        elevation.toString() + " " + context.getString(R.string.general_meters_abbreviation, elevation)
    } else {
        String.format(Locale.getDefault(), "%.0f", doubleMetersToFeet(elevation.toDouble())) + " " + context.getString(R.string.general_feet_abbreviation)
    }

    @JvmStatic
    fun formatElevation(context: Context, elevation: Double) = if (AppUtils.isMetricUnits()) {
        String.format(Locale.getDefault(), "%.0f", elevation) + " " + context.getString(R.string.general_meters_abbreviation, elevation)
    } else {
        String.format(Locale.getDefault(), "%.0f", doubleMetersToFeet(elevation)) + " " + context.getString(R.string.general_feet_abbreviation)
    }

    /**
     * Speed is taken in km/h; imperial multiplies by 1000 to get metres, then converts to miles,
     * e.g. 20 km/h gives "12.4". A negative speed throws in imperial mode.
     */
    @JvmStatic
    fun formatSpeed(context: Context, speed: Double) = if (AppUtils.isMetricUnits()) {
        String.format(Locale.getDefault(), "%.1f", speed) + " " + context.getString(R.string.general_km_h)
    } else {
        String.format(Locale.getDefault(), "%.1f", (metersToMiles(speed * 1000))) + " " + context.getString(R.string.general_miles_hour_abbreviation)
    }

    @JvmStatic
    fun elevationWithUnit(elevation: Long) = if (AppUtils.isMetricUnits()) {
        Pair(elevation.toString(), R.string.general_meters_abbreviation)
    } else {
        Pair(String.format(Locale.getDefault(), "%.0f", doubleMetersToFeet(elevation.toDouble())), R.string.general_feet_abbreviation)
    }

    /**
     * Returns kilometres or miles as a Double, e.g. 1500 m gives 1.5 in metric.
     */
    @JvmStatic
    fun convertDistance(distance: Long): Double = if (AppUtils.isMetricUnits()) (distance / 1000.0f).toDouble() else longMetersToMiles(distance)

    /**
     * Any precision other than 0 or 1, including negative values, produces two decimals.
     */
    private fun formatPattern(precision: Int): String = when (precision) {
        0 -> "%.0f"
        1 -> "%.1f"
        2 -> "%.2f"
        else -> "%.2f"
    }


    private fun metersToMiles(distanceInMeters: Double): Double {
        if (distanceInMeters < 0) {
            throw IllegalArgumentException("Arguments must be positive.")
        }
        return distanceInMeters * 0.000621371192237
    }

    private fun longMetersToMiles(distanceInMeters: Long): Double {
        if (distanceInMeters < 0) {
            throw IllegalArgumentException("Arguments must be positive.")
        }
        return distanceInMeters * 0.000621371192237
    }

    /**
     * Has no sign check, so negative elevations are converted.
     */
    private fun doubleMetersToFeet(lengthInFeet: Double): Double {
        return lengthInFeet * 3.28083989501
    }

    private fun floatMetersToFeet(lengthInFeet: Float): Float {
        return lengthInFeet * 3.28084f
    }

    /**
     * Takes the unit system from its caller instead of reading the app setting.
     */
    @JvmStatic
    fun toDisplayFloat(isMetricUnitSystem: Boolean, elevation: Float): Float {
        return if (isMetricUnitSystem) elevation else floatMetersToFeet(elevation)
    }

    /**
     * Converts km/h to m/s, e.g. 36 gives 10.
     */
    @JvmStatic
    fun convertSpeed(value: Float) = value * 1000 / 3600

    /**
     * Imperial converts km to metres first, so a negative input throws.
     */
    @JvmStatic
    fun kmToDisplayDistance(km: Float): Float {
        return if (AppUtils.isMetricUnits()) km else metersToMiles((km * 1000).toDouble()).toFloat()
    }


    /**
     * Flattens the nested arrays in row order into one list; a null array gives an empty list.
     */
    @JvmStatic
    fun convertAltitudes(elevations: Array<Array<Double>>?): List<Double> {
        return if (AppUtils.isMetricUnits()) {
            convertRawValues(elevations)
        } else {
            mutableListOf<Double>().apply {
                elevations?.forEach { outerList ->
                    outerList.forEach { elevation ->
                        add(doubleMetersToFeet(elevation))
                    }
                }
            }
        }
    }

    @JvmStatic
    fun convertSpeeds(elevations: Array<Array<Double>>?): List<Double> {
        return if (AppUtils.isMetricUnits()) {
            convertRawValues(elevations)
        } else {
            // Each value is treated as km/h and converted to mph; any negative value throws and
            // aborts the whole conversion.
            mutableListOf<Double>().apply {
                elevations?.forEach { outerList ->
                    outerList.forEach { elevation ->
                        add(metersToMiles(elevation * 1_000.0))
                    }
                }
            }
        }
    }

    /**
     * Flattens without converting, so the result keeps the input's units and order.
     */
    @JvmStatic
    fun convertRawValues(elevations: Array<Array<Double>>?): List<Double> {
        return mutableListOf<Double>().apply {
            elevations?.forEach { outer ->
                addAll(outer.toList())
            }
        }
    }
}
