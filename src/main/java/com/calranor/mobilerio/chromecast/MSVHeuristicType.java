/*
 * Possible outcomes of determinedSecondScreen, from device count and room state.
 */
package com.calranor.mobilerio.chromecast;

public enum MSVHeuristicType
{
	MSVHeuristicTypeChromeCastOneDevice,
	MSVHeuristicTypeChromeCastMultipleDevices,
	MSVHeuristicTypeSuggestedRoom,
	MSVHeuristicTypeEnterRoomNumber,
}
