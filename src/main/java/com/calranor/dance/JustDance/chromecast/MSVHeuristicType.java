/*
 * Four outcomes that MSVHeuristicManager.determinedSecondScreen chooses between.
 */
package com.calranor.dance.JustDance.chromecast;

public enum MSVHeuristicType {
    MSVHeuristicTypeChromeCastOneDevice,
    MSVHeuristicTypeChromeCastMultipleDevices,
    MSVHeuristicTypeSuggestedRoom,
    MSVHeuristicTypeEnterRoomNumber
}
