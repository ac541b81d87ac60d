/*
 * Callback contract that supplies each button by index and receives selection clicks.
 */
package com.calranor.dance.JustDance.customviews;

public interface MSVButtonLayoutListener {
	public void onButtonLayoutItemClick(int index);
	public MSVCoachButton requestButton(int index);
}
