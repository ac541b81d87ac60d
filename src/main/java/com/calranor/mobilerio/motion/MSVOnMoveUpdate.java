package com.calranor.mobilerio.motion;

/**
 * Called with a window index once its time plus the sliding window length has passed.
 */
public interface MSVOnMoveUpdate {
    void onMoveUpdate(int currentMove); // Index of the move on the timeline
}
