/*
 * Pairs a friend's dancer-card profile with a high score and a list position, and derives a star
 * rating from the score.
 */
package com.calranor.dance.JustDance.data;

public class MSVFriendScore {
	private MSVDancerCardProfile friend;
	private int highscore;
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

	/**
	 * One star per whole 2000 points, capped at 5. For example, 7999 gives 3, and 12000 would give
	 * 6 but becomes 5. A score of -1 gives 0, because integer division truncates toward zero.
	 */
	public int getStars() {
		int stars = (int)Math.floor(highscore / 2000);
		if(stars > 5)
			stars = 5;
		return stars;
	}

	
}
