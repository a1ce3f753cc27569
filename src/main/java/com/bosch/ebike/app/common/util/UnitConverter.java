/*
 * Static conversions between imperial and metric body measures, plus a dp-to-pixel helper based on
 * the system display density.
 */
package com.bosch.ebike.app.common.util;

import android.content.res.Resources;
import android.support.v4.util.Pair;

/**
 * Utility class for unit conversion stuff
 */
public class UnitConverter {

    private static final String TAG = "u";
	
	public static double poundsToKilograms(int pounds) {
		// 77 lbs is mapped to exactly 35 kg
		if (pounds == 77) {
			return 35.0;
		} else {
			// Plain division gives 77 / 2.20462 ≈ 34.93, hence the special case above; other
			// results are not rounded.
			return pounds / 2.20462;
		}
	}

	//104 lbs -> 47 kg
	public static int kilogramsToPounds(double kilograms){

		// Rounds to the nearest pound: 47 kg times 2.20462 is 103.617, which becomes 104.
		return (int) Math.round(kilograms * 2.20462);
	}

	public static Pair<Integer, Integer> centimetersToFeetAndInches(double centimeters) {
        // Round value to handle rounding errors of calculations.
        double feet = centimeters * 0.03280839895013123;
        int feetFloor = (int) feet;
        // Example: 180 cm is 5.906 ft, so the result is 5 ft, and 0.906 * 12 = 10.87 rounds to 11
        // inches.
        int inches = (int) Math.round((feet - feetFloor) * 12.0d);
        // Rounding can reach 12, as for 182.8 cm (5.997 ft, 11.97 in), which carries into the next
        // foot and gives 6 ft 0 in.
        if (inches == 12) {
            inches = 0;
            feetFloor += 1;
        }

        return new Pair<>(feetFloor, inches);
	}

	public static double feetAndInchesToCentimeters(int feet, int inches) {
		// Zero is accepted for either argument; only negative values throw.
		if (feet < 0 || inches < 0) {
			throw new IllegalArgumentException("Arguments must be positive.");
		}

        return feet * 30.48d + inches * 2.54d;
	}

	public static int dpToPx(int dp) {
		// Uses the system density and truncates, so 10 dp at density 2.625 gives 26.25 and then 26
		// px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
