package com.calranor.mobilerio.utility;

///-----------------------------------------------------------------------------------------------
/// \brief A class for basic math functions
///-----------------------------------------------------------------------------------------------
public class MSVMath {
	///-----------------------------------------------------------------------------------------------
	/// \brief Round a floating point number to a defined decimal point
	/// \param aD: Floating point number to round
	/// \param aDecimalPoint: decimal point
	/// \return The rounded float
	///-----------------------------------------------------------------------------------------------
	public static double round(double aD, int aDecimalPoint) {
		// Example: round(3.14159, 2) uses vPow 100 and Math.round(314.159) = 314, giving 3.14. A
		// negative aDecimalPoint rounds to tens: round(1234, -2) = 1200.
		double vPow = Math.pow(10, aDecimalPoint);
		return (double)Math.round(aD*vPow) / vPow;
	}

	///-----------------------------------------------------------------------------------------------
	/// \brief Clamp a double between two doubles
	/// \param aValue: Value to clamp
	/// \param aMin: Min bound
	/// \param aMax: Max bound
	/// \return The clamped value
	///-----------------------------------------------------------------------------------------------
	public static double clamp(double aValue, double aMin, double aMax) {
		// If aMin > aMax, the result is always aMax.
		return Math.min(Math.max(aValue, aMin), aMax);
	}

	///-----------------------------------------------------------------------------------------------
	/// \brief Clamp an int between two ints
	/// \param aValue: Value to clamp
	/// \param aMin: Min bound
	/// \param aMax: Max bound
	/// \return The clamped value
	///-----------------------------------------------------------------------------------------------
	public static int clamp(int aValue, int aMin, int aMax) {
		return Math.min(Math.max(aValue, aMin), aMax);
	}

	/**
	 * Linear tween from b at t = 0 to b + c at t = d. d must be non-zero.
	 */
	public static float noEasing( float t, float b, float c, float d ) {
		float t_over_d = t / d;
		float diff = c * t_over_d;
		return (b + (diff));
	}

	/**
	 * The coefficients 1.45 - 2.1 + 0.9 + 0.5 + 0.25 sum to 1, so y runs from 0 at t = 0 to 1 at t
	 * = d, ending at b + c.
	 */
	public static float customEasing( float t, float b, float c, float d ) {
		float t_over_d = t / d;
		float t_over_d_2 = t_over_d*t_over_d;
		float t_over_d_3 = t_over_d_2*t_over_d;
		float t_over_d_4 = t_over_d_3*t_over_d;
		float t_over_d_5 = t_over_d_4*t_over_d;

		float y =  1.45f * t_over_d_4;
		y += -2.1f * t_over_d_3;
		y += 0.9f * t_over_d_2;
		y += 0.5f * t_over_d_5;
		y += 0.25f * t_over_d;

		return (b + c * y);
	}

	/**
	 * The coefficients 2.3975 - 7.8425 + 10.595 - 8.1 + 3.95 sum to 1, so the curve ends at b + c.
	 * The slope at the start is 3.95, so it moves fast early.
	 */
	public static float outQuinticCustom( float t, float b, float c, float d ) {
		float t_over_d = t / d;
		float t_over_d_2 = t_over_d*t_over_d;
		float t_over_d_3 = t_over_d_2*t_over_d;
		float t_over_d_4 = t_over_d_3*t_over_d;
		float t_over_d_5 = t_over_d_4*t_over_d;

		float y =  2.3975f * t_over_d_5;
		y += -7.8425f * t_over_d_4;
		y += 10.595f * t_over_d_3;
		y += -8.1f * t_over_d_2;
		y += 3.95f * t_over_d;
		return (b + c * y);
	}
}
