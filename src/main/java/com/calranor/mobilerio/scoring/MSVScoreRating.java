package com.calranor.mobilerio.scoring;

/**
 * This describes the rating of a move: bad, ok, good, perfect, yeah
 * 
 */
public enum MSVScoreRating {
	/**
	 * Order matters: ordinals are compared, used as table indexes, and looked up by index.
	 */
	BAD,
	OK,
	GOOD,
	PERFECT,
	YEAH,
}
