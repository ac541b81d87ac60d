/*
 * Callbacks that a button row uses to obtain its buttons and report clicks.
 */
package com.calranor.mobilerio.customviews;

public interface MSVButtonLayoutListener
{
    void onButtonLayoutItemClick(int index);
    MSVCoachButton requestButton(int index);
}
