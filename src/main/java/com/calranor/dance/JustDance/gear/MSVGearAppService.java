package com.calranor.dance.JustDance.gear;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service is launched inside the app. The app uses this to communicate with the gear watch.
 */
public class MSVGearAppService extends Service {

    static final String TAG = "GEAR_APPSERVICE";
    /**
     * These codes must match MSG_REGISTER_CLIENT and MSG_UNREGISTER_CLIENT in MSVGearConnection.
     * Every other code is forwarded to the provider.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;


    //this is the client that we will be communicating with, it is registered when the other side sends MSG_REGISTER_CLIENT.
    static Messenger mClient = null;


    //this is the target that the other side will be communicating with, it is returned from onBind
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public void onCreate() {
        Log.v(TAG, "created");
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "destroyed");
    }

    //this method returns the target messanger to the other side
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * There is no client after this, so the watch is told directly that the main flow is back to
     * "waiting" with extra 0. This uses the same message shape as
     * MSVGearJsonFactory.createMainFlowObject.
     */
    private static void handleDiconnect() {
        Log.v(TAG, "handle disco");
        mClient = null;
        JSONObject object = new JSONObject();
        try {
            object.put(MSVGearJsonFactory.GEAR_STATE, MSVGearJsonFactory.MSG_MAIN_FLOW);
            object.put("flowState", "waiting");
            object.put("extra", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MSVGearProviderService.send(object.toString());
    }

    /**
     * When no client is registered, the string is dropped.
     */
    public static void received(String arg) {
        if (mClient != null) {
            try {
                Bundle bundle = new Bundle(1);
                bundle.putString("string", arg);
                // MSVGearConnection's handler ignores this code and reads only the "string"
                // payload.
                Message msg = Message.obtain(null, 1);
                msg.setData(bundle);
                mClient.send(msg);
            } catch (RemoteException e) {
                // A RemoteException means the client is unreachable, so it is treated as an
                // unregister.
                handleDiconnect();
                Log.v(TAG, "error: RemoteException");
            }
        }
    }

    public static boolean isConnected() {
        return mClient != null;
    }

    /**
     * mClient is static, so the registered client is shared across instances of this service.
     */
    static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    //get reference to the other's target messanger
                    mClient = msg.replyTo;

                    // The provider already has a watch, so the new client is sent action 1, which
                    // MSVGearConnection handles as the widget connecting.
                    if (MSVGearProviderService.isConnected()) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("action", 1);
                            received(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case MSG_UNREGISTER_CLIENT:
                    handleDiconnect();
                    break;
                default:
                    // This includes code 3 from MSVGearConnection.sendToGear: its "string" payload
                    // goes to the watch.
                    MSVGearProviderService.send(msg.getData().getString("string"));
            }
        }
    }

}
