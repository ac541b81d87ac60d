/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.calranor.dance.JustDance;

public abstract class JustDanceBase  {
}
