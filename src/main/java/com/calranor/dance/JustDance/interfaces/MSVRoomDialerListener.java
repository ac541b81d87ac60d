/*
 * Receives the code that was entered when join is pressed.
 */
package com.calranor.dance.JustDance.interfaces;

public interface MSVRoomDialerListener {
	public void onJoinPressed(String code);
}
