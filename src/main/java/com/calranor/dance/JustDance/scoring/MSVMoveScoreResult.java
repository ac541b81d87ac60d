/*
 * Carries one scored move from the scoring task to the results tracker. The raw score and rating
 * stay fixed, while the modified score and rating start as copies of them and are rewritten by the
 * gold-move and on-fire rules. The tracker applies those rules only while the raw and modified
 * scores are still equal, and it sums the modified score and counts YEAH ratings. The energy
 * values are logged by the scoring task.
 */
package com.calranor.dance.JustDance.scoring;

import com.calranor.dance.JustDance.utility.Log;

import java.util.ArrayList;

public class MSVMoveScoreResult {
  private float rawScore;
  private float modifiedScore;

  private float energyAmount;
  private float energyFactor;

  /**
   * Defaults to false, so a move counts as gold only after setIsGoldMove(true) is called.
   */
  private boolean isGoldMove = false;
  private MSVScoreRating scoreRating;
  private MSVScoreRating modifiedScoreRating;

  private ArrayList<Float> debugMoveData;
  private ArrayList<ArrayList<String>> debugMovespaceBonusMalus;

  /**
   * scoreRating is taken as an ordinal into MSVScoreRating, so 0 gives BAD and 4 gives YEAH; a
   * value outside that range throws ArrayIndexOutOfBoundsException.
   */
  public MSVMoveScoreResult(float rawScore, float energy, float energyFactor, int scoreRating) {
    this.rawScore = rawScore;
    // Starting equal to rawScore matters, because equality is how the tracker tells that no
    // multiplier has been applied yet.
    this.modifiedScore = rawScore;
    this.energyAmount = energy;
    this.energyFactor = energyFactor;
    this.scoreRating = MSVScoreRating.values()[scoreRating];
    this.modifiedScoreRating = this.scoreRating;
  }

  public MSVMoveScoreResult(float rawScore, float energy, float energyFactor, MSVScoreRating scoreRating) {
    this.rawScore = rawScore;
    this.modifiedScore = rawScore;
    this.energyAmount = energy;
    this.energyFactor = energyFactor;
    this.scoreRating = scoreRating;
    this.modifiedScoreRating = this.scoreRating;
  }

  public float getRawScore() {
    return rawScore;
  }

  public float getModifiedScore() {
    return modifiedScore;
  }

  public void setModifiedScore(float score) {
    this.modifiedScore = score;
  }

  public float getEnergyAmount() {
    return energyAmount;
  }

  public void setEnergyAmount(float energyAmount) {
    this.energyAmount = energyAmount;
  }

  public float getEnergyFactor() {
    return energyFactor;
  }

  public void setEnergyFactor(float energyFactor) {
    this.energyFactor = energyFactor;
  }

  public boolean isGoldMove() {
    return isGoldMove;
  }

  public void setIsGoldMove(boolean isGold) {
    this.isGoldMove = isGold;
  }

  public MSVScoreRating getRating() {
    return scoreRating;
  }

  public MSVScoreRating getModifiedRating() {
    return modifiedScoreRating;
  }

  public void setModifiedRating(MSVScoreRating newRating) {
    this.modifiedScoreRating = newRating;
  }

  public ArrayList<Float> getDebugMoveData() {
    return debugMoveData;
  }

  public ArrayList<ArrayList<String>> getDebugMovespaceBonusMalus() {
    return debugMovespaceBonusMalus;
  }

  /**
   * Keeps the given list references as they are, so later changes to those lists show through the
   * getters.
   */
  public void setDebugData(ArrayList<Float> debugData, ArrayList<ArrayList<String>> bonusMalus) {
    Log.d("MSVMoveScoreResult", "setDebugData");
    this.debugMoveData = debugData;
    this.debugMovespaceBonusMalus = bonusMalus;
  }
}
