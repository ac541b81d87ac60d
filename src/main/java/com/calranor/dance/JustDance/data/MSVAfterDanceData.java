/*
 * Gathers one after-dance result: final values set in the constructor (song level and XP bracket,
 * global level and gain, score panels, rewards) plus parts attached later (daily quest, ghost
 * data, track info and a queue of new challenges). getXPGain derives the total score XP from the
 * panels' first and last XP steps. setGhostData turns a map of numbered JSON entries into an array
 * ordered by number. Challenges are added with addChallenge and taken back out one at a time,
 * oldest first, with pullNextChallenge. The nested MSVAfterDancePanels, MSVAfterDanceXP and
 * MSVAfterDanceReward classes are immutable value holders read through getters.
 */
package com.calranor.dance.JustDance.data;

import com.calranor.dance.JustDance.challenge.MSVChallenge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSVAfterDanceData {

    private final int songLevel;
    private final int songXP;
    private final int songLevelStartBracket;
    private final int songLevelEndBracket;
    private final int globalLevel;
    private final int globalLevelGain;
    private final MSVAfterDancePanels panels;
    /**
     * Stored as passed in and returned by getRewards without copying.
     */
    private final List<MSVAfterDanceReward> rewards;

    private List<MSVChallenge> challenges; // list of new available challenges
    private MSVDailyQuest quest;
    /**
     * Null until the first setGhostData call.
     */
    private JSONArray ghostData;
    private MSVTrackInfo trackInfo;

    public MSVAfterDanceData(int songLevel, int songXP, int songLevelStartBracket, int songLevelEndBracket,
                             int globalLevel, int globalLevelGain, MSVAfterDancePanels panels, List<MSVAfterDanceReward> rewards) {
        this.songLevel = songLevel;
        this.songXP = songXP;
        this.songLevelStartBracket = songLevelStartBracket;
        this.songLevelEndBracket = songLevelEndBracket;
        this.globalLevel = globalLevel;
        this.globalLevelGain = globalLevelGain;
        this.panels = panels;
        this.rewards = rewards;
        // A CopyOnWriteArrayList lets the list be iterated while challenges are added or removed.
        // It is used as a first-in, first-out queue.
        challenges = new CopyOnWriteArrayList<>();
    }

    public int getSongLevel() {
        return songLevel;
    }

    public int getSongXP() {
        return songXP;
    }

    public int getSongLevelStartBracket() {
        return songLevelStartBracket;
    }

    public int getSongLevelEndBracket() {
        return songLevelEndBracket;
    }

    public int getGlobalLevel() {
        return globalLevel;
    }

    public int getGlobalLevelGain() {
        return globalLevelGain;
    }

    /**
     * Measures from the start XP of the first score step to the end XP of the last one. For steps
     * 100→150 and 150→230, the result is 230 - 100 = 130. Quest XP steps are not counted. The
     * result is 0 when panels or the score list is null or empty.
     */
    public int getXPGain() {
        if (panels != null) {
            List<MSVAfterDanceXP> xpDatas = panels.getScoreXPDatas();
            if (xpDatas != null && xpDatas.size() > 0) {
                MSVAfterDanceXP firstXPData = xpDatas.get(0);
                int startXP = firstXPData.getStartXP();
                MSVAfterDanceXP lastXPData = xpDatas.get(xpDatas.size() - 1);
                int endXP = lastXPData.getEndXP();
                return endXP - startXP;
            }
        }
        return 0;
    }

    public MSVAfterDancePanels getPanels() {
        return panels;
    }

    public List<MSVAfterDanceReward> getRewards() {
        return rewards;
    }

    public void setQuest(MSVDailyQuest aQuest) {
        quest = aQuest;
    }

    public MSVDailyQuest getQuest() {
        return quest;
    }

    /**
     * Sorts the map keys so the entries are appended in ascending key order, whatever order the
     * HashMap iterates in. For keys {3, 1, 2}, the entries come out as 1, 2, 3. Gaps between keys
     * leave no holes. Later calls append to the same array rather than replacing it. A null map
     * throws at keySet.
     */
    public void setGhostData(HashMap<Integer, JSONObject> data) {

        if (ghostData == null)
            ghostData = new JSONArray();

        List<Integer> numbers = new ArrayList<>();
        for (Integer number : data.keySet()) {
            numbers.add(number);
        }

        Collections.sort(numbers);

        for (Integer number : numbers) {
            ghostData.put(data.get(number));
        }
    }

    public JSONArray getGhostData() {
        return ghostData;
    }

    public void setTrackInfo(MSVTrackInfo aTrackInfo) {
        trackInfo = aTrackInfo;
    }

    public MSVTrackInfo getTrackInfo() {
        return trackInfo;
    }

    public void addChallenge(MSVChallenge aChallenge) {
        challenges.add(aChallenge);
    }

    /**
     * Removes and returns the oldest added challenge, or null when none are left.
     */
    public MSVChallenge pullNextChallenge() {

        if (!challenges.isEmpty())
            return challenges.remove(0);
        else
            return null;
    }

    /**
     * Holds the after-dance panel data: quest and score XP steps, the scaled score, the rank and
     * the player count. The lists are kept by reference.
     */
    public static class MSVAfterDancePanels {
        private final List<MSVAfterDanceXP> questXPDatas;
        private final List<MSVAfterDanceXP> scoreXPDatas;
        private final int scaledScore;
        private final int rank;
        private final int players;

        public MSVAfterDancePanels(List<MSVAfterDanceXP> questXPDatas, List<MSVAfterDanceXP> scoreXPDatas,
                                   int scaledScore, int rank, int players) {
            this.questXPDatas = questXPDatas;
            this.scoreXPDatas = scoreXPDatas;
            this.scaledScore = scaledScore;
            this.rank = rank;
            this.players = players;
        }

        public List<MSVAfterDanceXP> getQuestXPDatas() {
            return questXPDatas;
        }

        public List<MSVAfterDanceXP> getScoreXPDatas() {
            return scoreXPDatas;
        }

        public int getScaledScore() {
            return scaledScore;
        }

        public int getRank() {
            return rank;
        }

        public int getPlayers() {
            return players;
        }
    }

    /**
     * Holds one XP step: why it was earned (one of the REASON_* values), the level, XP and bracket
     * before and after, and the XP gained. getXPGain reads startXP and endXP from the first and
     * last score steps.
     */
    public static class MSVAfterDanceXP {

        public static final String REASON_MAP_COMPLETION = "mapCompletion";
        public static final String REASON_BEAT_PLAYERS = "beatPlayers";
        public static final String REASON_PLAYED_WITH_FRIENDS = "playedWithFriends";
        public static final String REASON_BEAT_UNKNOWN = "unknown";

        private final String reason;
        private final int startLevel;
        private final int startXP;
        private final int startFromBracket;
        private final int startToBracket;
        private final int endLevel;
        private final int endXP;
        private final int endFromBracket;
        private final int endToBracket;
        private final int xpGain;

        public MSVAfterDanceXP(String reason, int startLevel, int startXP, int startFromBracket, int startToBracket,
                               int endLevel, int endXP, int endFromBracket, int endToBracket, int xpGain) {
            this.reason = reason;
            this.startLevel = startLevel;
            this.startXP = startXP;
            this.startFromBracket = startFromBracket;
            this.startToBracket = startToBracket;
            this.endLevel = endLevel;
            this.endXP = endXP;
            this.endFromBracket = endFromBracket;
            this.endToBracket = endToBracket;
            this.xpGain = xpGain;
        }

        public String getReason() {
            return reason;
        }

        public int getStartLevel() {
            return startLevel;
        }

        public int getStartXP() {
            return startXP;
        }

        public int getStartFromBracket() {
            return startFromBracket;
        }

        public int getStartToBracket() {
            return startToBracket;
        }

        public int getEndLevel() {
            return endLevel;
        }

        public int getEndXP() {
            return endXP;
        }

        public int getEndFromBracket() {
            return endFromBracket;
        }

        public int getEndToBracket() {
            return endToBracket;
        }

        public int getXpGain() {
            return xpGain;
        }
    }

    /**
     * Holds one reward, given by a REASON_* value and a TYPE_* value with an integer value. All
     * three are fixed at construction.
     */
    public static class MSVAfterDanceReward {

        public static final String TYPE_AVATAR = "avatar";
        public static final String TYPE_COINS = "coins";

        public static final String REASON_LEVEL_UP = "levelUp";
        public static final String REASON_QUEST = "quest";

        final private String reason;
        final private String type;
        final private int value;

        public MSVAfterDanceReward(String reason, String type, int value) {
            this.reason = reason;
            this.type = type;
            this.value = value;
        }

        public String getReason() {
            return reason;
        }

        public String getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }
}
