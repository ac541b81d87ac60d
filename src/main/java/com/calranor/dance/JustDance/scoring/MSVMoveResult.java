/*
 * Holds one scored move as produced by the native scoring engine: the move's index, running totals
 * of calories and score, its rating, and on-fire and gold flags. Instances are read-only once
 * built.
 */
package com.calranor.dance.JustDance.scoring;

public class MSVMoveResult
{
    /**
     * Ordinal order matters: the int constructor picks a category by its index in values(), and
     * the manager's perfect-streak check compares ordinals against PERFECT.
     */
    public static enum MoveEvalCategory
    {
        BAD,
        OK,
        GOOD,
        PERFECT,
        YEAH,
        COUNT
    }

    private int moveNum = 0;

    private float totalCalories = 0;

    private float totalScore = 0;

    private MoveEvalCategory rating = MoveEvalCategory.BAD;

    private boolean playerIsOnFire = false;

    private boolean isGoldMove = false;

    public MSVMoveResult(int theMveNum, float theTotalCalories, float theTotalScore, MoveEvalCategory theRating, boolean theOnFire, boolean theIsGold)
    {
        this.moveNum = theMveNum;
        this.totalCalories = theTotalCalories;
        this.totalScore = theTotalScore;
        this.rating = theRating;
        this.playerIsOnFire = theOnFire;
        this.isGoldMove = theIsGold;
    }

    /**
     * Maps the index through values(), so 0 gives BAD and 3 gives PERFECT; an index outside the
     * enum's range throws ArrayIndexOutOfBoundsException.
     */
    public MSVMoveResult(int theMveNum, float theTotalCalories, float theTotalScore, int theRatingIndex, boolean theOnFire, boolean theIsGold)
    {
        this.moveNum = theMveNum;
        this.totalCalories = theTotalCalories;
        this.totalScore = theTotalScore;
        this.rating = MoveEvalCategory.values()[theRatingIndex];
        this.playerIsOnFire = theOnFire;
        this.isGoldMove = theIsGold;
    }

    public int getMoveNum()
    {
        return moveNum;
    }

    public float getTotalCalories()
    {
        return totalCalories;
    }

    public float getTotalScore()
    {
        return totalScore;
    }

    public MoveEvalCategory getRating()
    {
        return rating;
    }

    public boolean isPlayerIsOnFire()
    {
        return playerIsOnFire;
    }

    public boolean isGoldMove()
    {
        return isGoldMove;
    }

}
