/*
 * Builds each watch message as a JSON object with a "state" key naming its type, plus fields for
 * that type, and sends it at once through MSVGearConnection.sendToGear; no method returns the
 * object. sendToGear drops the message when no service is bound, so callers get no delivery
 * feedback. Every method follows the same build, catch and send pattern.
 */
package com.calranor.dance.JustDance.gear;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON messages sent from the phone to the gear watch.
 * <p/>
 * Every message has a "state" entry naming the message type, for example:
 * {
 * "state" : "mainFlow",
 * "flowState" : "lookAtPhone",
 * "extra" : 0
 * }
 * <p/>
 * {
 * "state" : "connectedToPhone",
 * "connected" : true/false
 * }
 * <p/>
 * {
 * "state" : "setButtonState",
 * "buttonState" : "hidden"/"enabled"/"disabled"
 * }
 * <p/>
 * {
 * "state" : "updateFeedback",
 * "move" : "good"/"bad"/"perfect" etc
 * }
 */
public class MSVGearJsonFactory {

    /**
     * Key present in every message; the MSG_ constants below are its possible values.
     */
    public static final String GEAR_STATE = "state";
    public static final String MSG_MAIN_FLOW = "mainFlow";
    public static final String MSG_BECOME_CONTROLLER = "becomeController";
    public static final String MSG_CONNECTED_TO_PHONE = "connectedToPhone";
    public static final String MSG_SET_BUTTON_STATE = "setButtonState";
    public static final String MSG_SET_COACH = "setCoach";
    public static final String MSG_UPDATE_SCORE = "updateScore";
    public static final String MSG_UPDATE_FEEDBACK = "updateFeedback";
    public static final String MSG_SEND_COACH_TO_COACH_SELECTION = "sendCoachToCoachSelect";
    public static final String MSG_SEND_COACH_TO_DANCE = "sendCoachToDance";
    public static final String MSG_ENABLE_BUTTONS_AFTER_DANCE = "enableButtonsAfterDance";

    public static void createMainFlowObject(String flowState, Object extra) {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_MAIN_FLOW);
            result.put("flowState", flowState);
            // extra accepts any value org.json can store; a null removes the key from the message.
            result.put("extra", extra);
        } catch (JSONException e) {
            // A JSONException is only logged, and the object built so far is still sent.
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }

    /**
     * This message carries only the state key and no other fields.
     */
    public static void createBecomeController() {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_BECOME_CONTROLLER);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }

    public static void createConnectedToPhoneObject(boolean connected) {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_CONNECTED_TO_PHONE);
            result.put("connected", connected);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }

    public static void createButtonStateObject(String buttonState) {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_SET_BUTTON_STATE);
            result.put("buttonState", buttonState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }

    public static void createSetCoachObject(int coach) {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_SET_COACH);
            result.put("coach", coach);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }

    public static void createSetScoreObject(int score) {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_UPDATE_SCORE);
            // Sent as an integer; MSVGearConnection truncates the move's total score before
            // calling this.
            result.put("score", score);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }

    public static void createSetMoveObject(String moveType) {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_UPDATE_FEEDBACK);
            result.put("move", moveType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }

    public static void createSendCoachToCoachSelectionObject(int coachIndex, String imageUri) {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_SEND_COACH_TO_COACH_SELECTION);
            result.put("coachIndex", coachIndex);
            // A null imageUri leaves out the "image" key, because org.json's put treats a null
            // value as removal.
            result.put("image", imageUri);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }

    public static void createSendCoachToDanceObject(String imageUri) {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_SEND_COACH_TO_DANCE);
            result.put("image", imageUri);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }

    public static void createSendEnableButtonsAfterDanceObject(boolean enableButtons, String mapName) {
        JSONObject result = new JSONObject();
        try {
            result.put(GEAR_STATE, MSG_ENABLE_BUTTONS_AFTER_DANCE);
            result.put("enableButtons", enableButtons);
            // The map name is sent under the key "playerName".
            result.put("playerName", mapName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearConnection.getInstance().sendToGear(result.toString());
    }
}
