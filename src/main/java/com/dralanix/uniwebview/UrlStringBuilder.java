package com.dralanix.uniwebview;

public abstract class UrlStringBuilder {

    /**
     * Concatenates the target, the two given parts and the text of the flag.
     *
     * Returns the composed string.
     */
    public static final String concatWithFlag(String target, String first, String second,
    boolean flag, Template template) {

        // A null target throws NullPointerException here, while null parts appended below become
        // the text "null".
        StringBuilder stringBuilder = new StringBuilder(target);
        stringBuilder.append(first);
        stringBuilder.append(second);
        // append(boolean) writes "true" or "false", so ("a", "b", "c", true) gives "abctrue".
        stringBuilder.append(flag);
        return stringBuilder.toString();
    }
}
