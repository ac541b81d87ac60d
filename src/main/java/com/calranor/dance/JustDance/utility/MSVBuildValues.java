/*
 * Fixed build constants: a debug flag and a changelist string.
 */
package com.calranor.dance.JustDance.utility;

public class MSVBuildValues {
    /**
     * As a compile-time constant it is inlined into classes that use it, so those classes must be
     * recompiled after a change.
     */
    public static final boolean IS_DEBUG = true;
    public static final String CHANGELIST_NUMBER = "0";
}
