package com.dralanix.uniwebview;

/**
 * Helps to compose a `String` from four parts.
 */
public abstract class UrlComposer {

    /**
     * Concatenates the four parts into one string.
     *
     * Returns the composed `String`.
     */
    public static final String compose(String primary, String secondary, String tertiary,
    String quaternary, Template template) {
        // A null primary part throws NullPointerException; null later parts become the text
        // "null".
        StringBuilder stringBuilder = new StringBuilder(primary);
        stringBuilder.append(secondary);
        // Parts are joined with no separator, so "a", "b", "c", "d" gives "abcd".
        stringBuilder.append(tertiary);

        stringBuilder.append(quaternary);
        return stringBuilder.toString();
    }
}
