package app.numeric;

/**
 * Base of the numeric converters.
 */
public abstract class MathBase {

	/**
	 * Truncates toward zero. NaN gives 0; values beyond the int range give Integer.MIN_VALUE or
	 * Integer.MAX_VALUE.
	 */
	public static int floatToInt(float fpn) {
		return (int) fpn;
	}
}
