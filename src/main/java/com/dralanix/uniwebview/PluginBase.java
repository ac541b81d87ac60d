/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.dralanix.uniwebview;

public abstract class PluginBase {
}
