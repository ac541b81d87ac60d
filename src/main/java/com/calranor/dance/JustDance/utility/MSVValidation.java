/*
 * Tells whether a string parses as a double, returning false instead of letting
 * NumberFormatException propagate.
 */
package com.calranor.dance.JustDance.utility;

public class MSVValidation {
    public static boolean isNumeric(String str) {
        boolean results = true;
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            results = false;
        }
        return results;
    }

}
