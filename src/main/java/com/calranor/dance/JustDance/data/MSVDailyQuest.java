/*
 * Holds an ordered list of quest steps and treats the first step not yet completed as the active
 * one, so steps are meant to be finished in the order they were added. A quest counts as completed
 * when no step is left incomplete, and reset puts every step back to zero progress.
 */
package com.calranor.dance.JustDance.data;

import java.util.ArrayList;
import java.util.List;

public class MSVDailyQuest {
    private List<MSVDailyQuestStep> steps;

    public MSVDailyQuest() {
        steps = new ArrayList<MSVDailyQuestStep>();
    }

    public void addStep(MSVDailyQuestStep pStep) {
        steps.add(pStep);
    }

    public List<MSVDailyQuestStep> getSteps() {
        return steps;
    }
    
    /**
     * Returns the position of the first incomplete step, or steps.size() when every step is
     * complete; e.g. a finished three-step quest gives 3.
     */
    public int getActiveStepIndex() {
        for (int i = 0; i < steps.size(); i++) {
            MSVDailyQuestStep step = steps.get(i);
            if (!step.isCompleted()) {
                return i;
            }
        }

        return steps.size();
    }

    /**
     * Same scan as getActiveStepIndex, but yields null instead of an index past the end when all
     * steps are done.
     */
    public MSVDailyQuestStep getActiveStep() {
        for (int i = 0; i < steps.size(); i++) {
            MSVDailyQuestStep step = steps.get(i);
            if (!step.isCompleted()) {
                return step;
            }
        }

        return null;
    }

    /**
     * An empty quest has no incomplete step and so counts as completed.
     */
    public boolean isCompleted() {
        for (int i = 0; i < steps.size(); i++) {
            MSVDailyQuestStep step = steps.get(i);
            if (!step.isCompleted()) {
                return false;
            }
        }

        return true;
    }

    public void reset() {
        for (int i = 0; i < steps.size(); i++) {
            MSVDailyQuestStep step = steps.get(i);
            step.reset();
        }
    }

    public static class MSVDailyQuestStep {
        private final List<String> songs;
        private final String type;
        private int progress;
        private final int total;

        public MSVDailyQuestStep(List<String> pSongs, String pType, int pProgress, int pTotal) {
            songs = pSongs;
            type = pType;
            progress = pProgress;
            total = pTotal;
        }

        public List<String> getSongs() {
            return songs;
        }

        public String getType() {
            return type;
        }

        public int getProgress() {
            return progress;
        }

        public int getTotal() {
            return total;
        }
        
        /**
         * Needs progress to equal total exactly; a step whose progress has gone past total does
         * not count as completed.
         */
        public boolean isCompleted() {
            return progress == total;
        }
        
        public void setCompleted() {
            progress = total;
        }

        public void reset() {
            progress = 0;
        }
    }

}
