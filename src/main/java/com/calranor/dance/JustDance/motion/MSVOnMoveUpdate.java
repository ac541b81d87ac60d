package com.calranor.dance.JustDance.motion;

/**
 * Implemented by any class that needs each new move count.
 */
public interface MSVOnMoveUpdate {
    /**
     * on move update.
     * @param count the move count
     */
    public void onMoveUpdate(int count);
}
