package com.calranor.dance.JustDance.challenge;

import com.calranor.dance.JustDance.data.MSVDancerCardProfile;

import java.util.Date;

/**
 * Data for one challenge between the current player and another player. Only amIChallenger, the
 * scores and hasDeclined have defaults; the other fields stay null until set.
 */
public class MSVChallenge
{
    private MSVDancerCardProfile ownProfile;
    private MSVDancerCardProfile otherProfile;
    private Date date;
    private String songId;
    private boolean amIChallenger = false;
    private int ownScore = 0;
    private int otherScore = 0;
    private String ident;
    private boolean hasDeclined = false;

    /**
     * Sets the MSVDancerCardProfile which is mine.
     * @param profile MSVDancerCardProfile
     */
    public void setOwnProfile(MSVDancerCardProfile profile)
    {
        ownProfile = profile;
    }

    /**
     * Gets the MSVDancerCardProfile which is mine.
     * @return MSVDancerCardProfile
     */
    public MSVDancerCardProfile getOwnProfile()
    {
        return ownProfile;
    }

    /**
     * Sets the MSVDancerCardProfile of the other player in the challenge.
     * @param profile MSVDancerCardProfile
     */
    public void setOtherProfile(MSVDancerCardProfile profile)
    {
        otherProfile = profile;
    }

    /**
     * Gets the MSVDancerCardProfile of the other player in the challenge.
     * @return MSVDancerCardProfile
     */
    public MSVDancerCardProfile getOtherProfile()
    {
        return otherProfile;
    }

    /**
     * Sets the date of the challenge.
     * @param d Date
     */
    public void setDate(Date d)
    {
        date = d;
    }

    /**
     * Gets the date of the challenge.
     * @return Date
     */
    public Date getDate()
    {
        return date;
    }

    /**
     * Sets my own score for the challenge.
     * @param s int
     */
    public void setOwnScore(int s)
    {
        ownScore = s;
    }

    /**
     * Gets the score I have in this challenge.
     * @return int
     */
    public int getOwnScore()
    {
        return ownScore;
    }

    /**
     * Sets other player score in this challenge.
     * @param s int
     */
    public void setOtherScore(int s)
    {
        otherScore = s;
    }

    /**
     * Gets the score the other player has in this challenge.
     * @return int
     */
    public int getOtherScore()
    {
        return otherScore;
    }

    /**
     * Gets the song id associated to this challenge.
     * @return String
     */
    public String getSongId()
    {
        return songId;
    }

    /**
     * Sets the song id associated to this challenge.
     * @param id String
     */
    public void setSongId(String id)
    {
        songId = id;
    }

    /**
     * Releases class resources.
     */
    public void release()
    {
        // Only the own profile is cleared. The other profile, date and ids stay set.
        ownProfile = null;
    }

    /**
     * Gets identifier whether I was the one who challenged friend or not.
     * @return boolean
     */
    public boolean amIChallenger()
    {
        return amIChallenger;
    }

    /**
     * Sets identifier whether I was the one who challenged friend or not.
     * @param me boolean
     */
    public void setAmIChallenger(boolean me) { amIChallenger = me; }

    /**
     * Gets identifier of challenge.
     * @return String
     */
    public String getIdent()
    {
        return ident;
    }

    /**
     * Sets identifier of challenge.
     * @param i String
     */
    public void setIdent(String i)
    {
        ident = i;
    }

    /**
     * Gets if the current player has declined it.
     * @return boolean
     */
    public boolean getHasDeclined()
    {
        return hasDeclined;
    }

    /**
     * Sets if the current player has declined it.
     * @param decline boolean
     */
    public void setHasDeclined(boolean decline)
    {
        // The active list row sets this flag before any server reply arrives, so a second decline
        // request is not sent.
        hasDeclined = decline;
    }

    /**
     * Gets whether both players have a score in this challenge.
     * @return boolean
     */
    public boolean isCompleted()
    {
        // A score of 0 or less counts as no score. For example, scores of 0 and 5000 are not
        // completed.
        return otherScore > 0 && ownScore > 0;
    }
}
