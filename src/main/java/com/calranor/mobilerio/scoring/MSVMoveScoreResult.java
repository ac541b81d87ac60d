package com.calranor.mobilerio.scoring;

/**
 * This class models all the data we need from scoring a move
 * 
 */
public class MSVMoveScoreResult {
	/**
	 * How good was the move?
	 */
	private float rawScore;

	/**
	 * Depending on whether we are in on fire mode or not, perhaps the rawScore
	 * value was "enhanced". The modifiedScore is the one that should be used
	 * when generating statistics and show them on screen
	 */
	private float modifiedScore;

	/**
	 * How much energy did the move generate for the player?
	 */
	private float energyAmount;

	/**
	 * How much energy did the move generate for the player, taking into account
	 * how much energy the player already have
	 */
	private float energyFactor;

	/**
	 * What score should we display?
	 */
	private MSVScoreRating scoreRating;

	/**
	 * Same as scoreRating, but on a modified score
	 */
	private MSVScoreRating modifiedScoreRating;

	/**
	 * Is the performed move a GOLD count move?
	 */
	private boolean isGoldMove = false;

	/**
	 * Constructor using an integer for the move score rating
	 * 
	 * @param rawScore The raw score of the move
	 * @param energyAmount The energy amount untaken into account the current
	 *            player charge
	 * @param energyFactor The actual energy charge of the move
	 * @param scoreRatingIndex The index to find the rating of the move in
	 *            MSVScoreRating
	 */
	public MSVMoveScoreResult(float rawScore, float energyAmount,
			float energyFactor, int scoreRatingIndex) {
		this.rawScore = rawScore;
		// The modified values start equal to the raw ones; MSVDanceScoreResults treats a raw score
		// equal to the modified one as not yet modified.
		this.modifiedScore = rawScore;
		this.energyAmount = energyAmount;
		this.energyFactor = energyFactor;
		// The index must be 0..4, the ordinals of MSVScoreRating, or this throws.
		this.scoreRating = MSVScoreRating.values()[scoreRatingIndex];
		this.modifiedScoreRating = this.scoreRating;
	}

	/**
	 * Constructor using a score rating enum for the move
	 * 
	 * @param rawScore The raw score of the move
	 * @param energyAmount The energy amount untaken into account the current
	 *            player charge
	 * @param energyFactor The actual energy charge of the move
	 * @param scoreRating the rating of the move
	 */
	public MSVMoveScoreResult(float rawScore, float energyAmount,
			float energyFactor, MSVScoreRating scoreRating) {
		this.rawScore = rawScore;
		this.modifiedScore = rawScore;
		this.energyAmount = energyAmount;
		this.energyFactor = energyFactor;
		this.scoreRating = scoreRating;
		this.modifiedScoreRating = this.scoreRating;
	}

	/**
	 * Gets the raw score of the move, untaken into account the current player
	 * charge. This is the raw score of the move as it was read from the
	 * classification process.
	 * 
	 * @return the raw score value of the move
	 */
	public float getRawScore() {
		return this.rawScore;
	}

	/**
	 * Gets the modified score of the move. For example, when on fire mode is on
	 * the rawScore is over boosted before being reported to UI or tablet
	 * 
	 * @return the scaled raw score value of the move
	 */
	public float getModifiedScore() {
		return this.modifiedScore;
	}

	/**
	 * Sets the score value to use for scores that must been boosted
	 * 
	 * @param rawScore the value to set
	 */
	public void setModifiedScore(float rawScore) {
		// Despite the parameter name, this changes only the modified score; the raw score stays
		// fixed after construction.
		this.modifiedScore = rawScore;
	}

	/**
	 * Gets the energy amount of the move, untaken into account the current
	 * player charge.
	 * 
	 * @return the energy of the move
	 */
	public float getEnergyAmount() {
		return this.energyAmount;
	}
	
	/**
	 * Sets the energy amount without the current player charge taken into account.
	 */
	public void setEnergyAmount(float energy) {
		this.energyAmount = energy;
	}
	
	/**
	 * Gets the energy factor of the move, taking into account the current
	 * player charge.
	 * 
	 * @return the energy factor of the move
	 */
	public float getEnergyFactor() {
		return this.energyFactor;
	}

	/**
	 * Sets the energy factor of the move, taking into account the current
	 * player charge.
	 */
	public void setEnergyFactor(float value) {
		this.energyFactor = value;
	}

	/**
	 * Gets whether or not the move is a GOLD count move
	 * 
	 * @return true if the move is a GOLD count move
	 */
	public boolean isGoldMove() {
		return this.isGoldMove;
	}

	/**
	 * Sets if the move is a GOLD count move
	 */
	public void setIsGoldMove(boolean isGoldMove) {
		this.isGoldMove = isGoldMove;
	}

	/**
	 * Gets the rating for the current move score
	 * 
	 * @return the rating
	 */
	public MSVScoreRating getRating() {
		// The original rating never changes after construction; setModifiedRating changes only the
		// modified one.
		return this.scoreRating;
	}

	/**
	 * @return the modified score rating for this move
	 */
	public MSVScoreRating getModifiedRating() {
		return this.modifiedScoreRating;
	}

	/**
	 * Sets the modified score rating for this move
	 */
	public void setModifiedRating(MSVScoreRating rating) {
		this.modifiedScoreRating = rating;
	}
}
