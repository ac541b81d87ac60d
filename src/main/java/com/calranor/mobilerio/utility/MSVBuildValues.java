/*
 * Holds two build constants: a changelist number string and a debug flag.
 */
package com.calranor.mobilerio.utility;

public class MSVBuildValues {
    public static final String CHANGELIST_NUMBER = "16876";
    
    public static final boolean IS_DEBUG = false;
}
