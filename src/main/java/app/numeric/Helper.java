/*
 * Package-private class with no fields; its public constructor does nothing.
 */
package app.numeric;

class Helper {

	public Helper() {
	}

}
