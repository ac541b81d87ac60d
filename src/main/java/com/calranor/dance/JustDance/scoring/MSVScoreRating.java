/*
 * Move ratings whose declaration order matters, because scoring compares and indexes them by
 * ordinal.
 */
package com.calranor.dance.JustDance.scoring;

public enum MSVScoreRating {
  BAD,
  OK,
  GOOD,
  PERFECT,
  YEAH
}
