/*
 * Pairs a friend's profile with a high score and a list position, and turns the score into stars.
 */
package com.calranor.mobilerio.data;

public class MSVFriendScore {

	private int highscore;
	private MSVDancerCardProfile friend;
	private int position;
	
	public MSVFriendScore(int highscore, MSVDancerCardProfile friend) {
		
		this.highscore = highscore;
		this.friend = friend;
	}
	
	public int getHighscore() {
		return highscore;
	}

	public void setHighscore(int highscore) {
		this.highscore = highscore;
	}

	public MSVDancerCardProfile getFriend() {
		return friend;
	}

	public void setPosition(int position) {
		this.position = position;
		
	}

	public int getPosition() {
		return position;
	}

	public void setFriend(MSVDancerCardProfile friend) {
		this.friend = friend;
	}
	
	public int getStars() {
		// Integer division drops the remainder before floor runs: 9999 gives 4 stars, and 12000
		// gives 6, capped to 5.
		int stars = (int) Math.floor(highscore / 2000);
		return stars > 5 ? 5 : stars;
	}

	
}
