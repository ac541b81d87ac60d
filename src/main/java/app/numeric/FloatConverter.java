/*
 * Static float-to-int conversion that hands its argument straight to MathBase.floatToInt.
 */
package app.numeric;

public abstract class FloatConverter extends MathBase {
	

	public static int floatToInt(float fpn) {
		return MathBase.floatToInt(fpn);
	}
}
