/*
 * Receives watch events and is told when to use the watch.
 */
package com.calranor.dance.JustDance.gear;

import org.json.JSONObject;

/**
 * Gear event listener
 */
public interface MSVGearListener {
    void onGearEvent(JSONObject json);
    void setUseGear(boolean use);
}
