/*
 * Declares an empty abstract type with no members or behavior.
 */
package com.dralanix.uniwebview;

public abstract class UniWebViewUtils {
}
