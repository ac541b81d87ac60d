/*
 * Runs the phone side of the watch link: it binds to MSVGearAppService, registers a reply
 * Messenger with it, and exchanges JSON strings carried in Message bundles under the key "string".
 * Incoming messages either flip the connected flag or go to the single current MSVGearListener,
 * while outgoing messages are built by MSVGearJsonFactory and routed back through sendToGear. The
 * flow state and its extra are stored even while the watch is disconnected and are resent by
 * handleConnect, so a newly connected watch sees the last setState. All state lives in one lazily
 * created instance, which the static handler reaches through the instance field.
 */
package com.calranor.dance.JustDance.gear;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.scoring.MSVMoveResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class for making connection between the watch app-widget and the phone.
 */
public class MSVGearConnection {

    /**
     * Flow-state names passed to setState and forwarded to the watch as "flowState".
     */
    public static final String STATE_WAITING = "waiting";
    public static final String STATE_WAITING_FOR_AD = "waitingForAd";
    public static final String STATE_UNLOCK_WITH_PHONE = "unlockWithPhone";
    public static final String STATE_LOOK_AT_PHONE = "lookAtPhone";
    public static final String STATE_SONG_SELECT = "songSelection";
    public static final String STATE_COACH_SELECT = "coachSelection";
    public static final String STATE_DANCE = "dance";
    public static final String STATE_AFTER_DANCE = "afterDance";
    public static final String STATE_WAITING_FOR_CONTROLLER = "waitingForController";
    //receive
    public static final String REC_SONG_SELECTION = "songSelection";
    public static final String REC_COACH_SELECT = "coachSelection";
    public static final String REC_AFTER_DANCE = "afterDance";
    public static final String REC_MOTION = "motion";
    public static final String TYPE_BUTTON_DISABLED = "disabled";
    public static final String TYPE_BUTTON_ENABLED = "enabled";
    public static final String TYPE_BUTTON_HIDDEN = "hidden";
    public static final String AFTER_DANCE_REPLAY = "replay";
    public static final String AFTER_DANCE_CONTINUE = "continue";
    /**
     * Feedback names sent for each rated move; "yeah" and "badYeah" mark a gold move that
     * succeeded or failed.
     */
    private static final String TYPE_MOVE_BAD = "bad";
    private static final String TYPE_MOVE_OK = "ok";
    private static final String TYPE_MOVE_GOOD = "good";
    private static final String TYPE_MOVE_PERFECT = "perfect";
    private static final String TYPE_MOVE_GOLD = "yeah";
    private static final String TYPE_MOVE_FAILGOLD = "badYeah";
    static final String TAG = "GEAR_APPRECEIVER";
    /**
     * Values of the "action" field in JSON arriving from the service; the third is instead used as
     * Message.what for outgoing data.
     */
    private static final int REC_WIDGET_CONNECTED = 1;
    private static final int REC_WIDGET_DISCONNECTED = 2;
    private static final int REC_SEND_TO_GEAR = 3;
    private static MSVGearConnection instance = null;
    static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject jsonObject = new JSONObject(msg.getData().getString("string"));
                // optInt gives 0 when "action" is missing, so such messages fall through to the
                // listener.
                int action = jsonObject.optInt("action");
                if (action == REC_WIDGET_CONNECTED) {
                    instance.handleConnect();
                } else if (action == REC_WIDGET_DISCONNECTED) {
                    instance.handleDisconnect();
                } else {
                    instance.handleMessage(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private static final int MSG_REGISTER_CLIENT = 1;
    private static final int MSG_UNREGISTER_CLIENT = 2;
    private String state = STATE_WAITING;
    /**
     * Extra value sent along with the flow state; it is reset to 0 on unbind.
     */
    private Object stateObject = 0;
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * True between a connect action and the next disconnect; it decides whether setState pushes
     * the state to the watch.
     */
    private boolean widgetConnected = false;
    private boolean mIsBound;
    private Messenger mService = null;
    private MSVGearListener listener = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = new Messenger(iBinder);
            try {
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                // replyTo lets the service send watch messages back to this object's handler.
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.v(TAG, "connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared first, so unbindService below sends no unregister message but still unbinds
            // and resets the state.
            mService = null;
            handleDisconnect();
            listener = null;
            unbindService();
            Log.v(TAG, "disconnected");
        }
    };
    private Boolean isPreviewMode = false;
    private boolean lookAtPhone = false;

    private MSVGearConnection() {
    }


    public static MSVGearConnection getInstance() {
        if (instance == null) {
            instance = new MSVGearConnection();
        }
        return instance;
    }

    public void handleMoveResult(MSVMoveResult moveResult) {
        // Move results that arrive outside the dance state are dropped.
        if (state.equalsIgnoreCase((STATE_DANCE))) {
            // The cast truncates, so a total of 1234.7 is sent as 1234; the score is sent before
            // the move feedback.
            int score = (int) moveResult.getTotalScore();
            MSVGearJsonFactory.createSetScoreObject(score);
            String move;
            boolean isGold = moveResult.isGoldMove();
            MSVMoveResult.MoveEvalCategory rating = moveResult.getRating();
            if (rating == MSVMoveResult.MoveEvalCategory.BAD) {
                // Example: a BAD rating on a gold move sends "badYeah", and on a normal move
                // "bad"; the other categories ignore isGoldMove, and an unmatched rating sends no
                // feedback.
                move = isGold ? TYPE_MOVE_FAILGOLD : TYPE_MOVE_BAD;
                MSVGearJsonFactory.createSetMoveObject(move);
            } else if (rating == MSVMoveResult.MoveEvalCategory.OK) {
                move = TYPE_MOVE_OK;
                MSVGearJsonFactory.createSetMoveObject(move);
            } else if (rating == MSVMoveResult.MoveEvalCategory.GOOD) {
                move = TYPE_MOVE_GOOD;
                MSVGearJsonFactory.createSetMoveObject(move);
            } else if (rating == MSVMoveResult.MoveEvalCategory.PERFECT) {
                move = TYPE_MOVE_PERFECT;
                MSVGearJsonFactory.createSetMoveObject(move);
            } else if (rating == MSVMoveResult.MoveEvalCategory.YEAH) {
                move = TYPE_MOVE_GOLD;
                MSVGearJsonFactory.createSetMoveObject(move);
            }
        }
    }

    private void handleConnect() {
        widgetConnected = true;
        // Resends the stored state so a newly connected watch shows the current flow.
        MSVGearJsonFactory.createMainFlowObject(state, stateObject);
        MSVGearJsonFactory.createConnectedToPhoneObject(true);
        if (listener != null) {
            listener.setUseGear(true);
        }
    }

    private void handleDisconnect() {
        widgetConnected = false;
        if (listener != null) {
            listener.setUseGear(false);
        }
        // sendToGear drops this message when no service is bound.
        MSVGearJsonFactory.createConnectedToPhoneObject(false);
        lookAtPhone = false;
    }

    private void handleMessage(JSONObject object) {
        if (listener != null) {
            listener.onGearEvent(object);
        }
    }

    public void sendToGear(String str) {
        sendJson(REC_SEND_TO_GEAR, str);
    }

    public void sendJson(int value, String str) {
        // Sends nothing when no service is bound or the payload is null; a failed send is only
        // logged.
        if (mService != null && str != null) {
            Bundle bundle = new Bundle(1);
            bundle.putString("string", str);
            Message msg = Message.obtain(null, value);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void bindService(boolean previewMode) {
        this.isPreviewMode = previewMode;
        // Repeated calls while bound only update the preview flag; mIsBound takes the result of
        // bindService, so a failed bind leaves it false.
        if (!mIsBound) {
            mIsBound = MSVApplication.getContext().bindService(new Intent(MSVBaseActivity.getActivity(), MSVGearAppService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void activateLookAtPhone() {
        // Passing a null listener makes the current listener receive setUseGear(false) and then be
        // dropped.
        MSVGearConnection.getInstance().setState(MSVGearConnection.STATE_LOOK_AT_PHONE, 0, null);
        // Set after setState, because setState clears this flag first.
        lookAtPhone = true;
    }

    public void unbindService() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mService = null;
            // After unbinding, the listener is told to stop using the watch and is dropped, and
            // the state returns to waiting with extra 0.
            MSVApplication.getContext().unbindService(mConnection);
            mIsBound = false;
            handleDisconnect();
            listener = null;
            state = MSVGearConnection.STATE_WAITING;
            stateObject = 0;
            Log.v(TAG, "unbinding");
        }
    }

    public void startPreviewMode() {
        MSVGearConnection.getInstance().bindService(true);
        // If the watch is not connected yet, this state is only stored, and handleConnect sends it
        // later.
        MSVGearConnection.getInstance().setState(MSVGearConnection.STATE_WAITING, 1, null);
    }

    private void checkIfToDisableLookAtPhone() {
        if (lookAtPhone) {
            lookAtPhone = false;
        }
    }

    public void unlockWithPhone(MSVGearListener listener) {
        // Ignored while look-at-phone is active, so an unlock request cannot override it.
        if (!lookAtPhone) {
            setState(STATE_UNLOCK_WITH_PHONE, 0, listener);
        }
    }

    public String getCurrentState() {
        return state;
    }

    public void setState(String state, Object stateObject, MSVGearListener listener) {
        // Every setState clears the look-at-phone flag.
        checkIfToDisableLookAtPhone();
        this.state = state;
        this.stateObject = stateObject;
        // Example: with listener A set and the watch connected, setState(s, x, B) calls
        // A.setUseGear(false), sends s, then calls B.setUseGear(true); when disconnected, B is
        // only stored and later receives setUseGear(true) from handleConnect.
        if (this.listener != null && this.listener != listener) {
            this.listener.setUseGear(false);

        }
        if (widgetConnected) {
            MSVGearJsonFactory.createMainFlowObject(state, stateObject);
            if (listener != null && this.listener != listener) {
                this.listener = listener;
                listener.setUseGear(true);
                return;
            }
        }
        // Reached when the watch is disconnected or the new listener is null or unchanged; the
        // listener is replaced without a setUseGear(true) call.
        this.listener = listener;
    }

    public void setListener(MSVGearListener listener) {
        // A null argument is ignored, so use removeListener to clear; setUseGear is not called
        // here.
        if (listener != null && this.listener != listener) {
            this.listener = listener;
        }
    }

    public void removeListener(MSVGearListener listener) {
        // Clears only when the given listener is the current one, so an old caller cannot remove a
        // newer listener.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public boolean isGearConnected() {
        return widgetConnected;
    }


}
