/*
 * Lets the user enter a server address, port and Chromecast application ID, and starts a
 * connection when the connect button is pressed. Each field is prefilled from MSVPreferences, or
 * from a fixed default when nothing is stored. onClick checks the fields and shows an error dialog
 * for the first bad one; otherwise it stores the uppercased ID, asks MSVHeuristicManager to
 * reconnect, and hands server and port to MSVServerConnectionManager with this fragment as the
 * listener. The result comes back through connectionDidSucceed or connectionDidFail, which close
 * the progress dialog and then leave the screen or show an error.
 */
package com.calranor.mobilerio;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.chromecast.MSVHeuristicManager;
import com.calranor.mobilerio.customviews.MSVAlertDialog;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.network.MSVRocketConnectionListener;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.popups.MSVBaseFragment;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;
import com.calranor.mobilerio.utility.MSVValidation;

public class MSVServerFragment extends MSVBaseFragment implements View.OnClickListener, MSVRocketConnectionListener {
    private Button btnConnect;
    private MSVAlertDialog errorDialog;

    /**
     * Shared by every instance; only connectionDidSucceed sets it and nothing in this class clears
     * it, so once a connection succeeds it stays true while the class is loaded.
     */
    private static boolean ourHasEnteredIp = false;

    public static boolean hasEnteredIp() {
        return ourHasEnteredIp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_server, container, false);
    }

    @Override
    public void onDestroyView() {
        // Removing the listener and dropping the reference stops the button from holding this
        // fragment once its views are gone; init sets both again on the next onStart.
        if (btnConnect != null) {
            btnConnect.setOnClickListener(null);
            btnConnect = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Back navigation is switched off while this screen is shown, and the fragment claims the
        // options menu so onCreateOptionsMenu can empty it.
        MSVBaseActivity act = (MSVBaseActivity)getActivity();
        act.setBackEnabled(false);
        setHasOptionsMenu(true);
        act.getSupportActionBar().setTitle("$16876");
        act.getSupportActionBar().setDisplayShowCustomEnabled(false);

        // init needs getView(), which exists only after onCreateView. Because it runs on every
        // start, the fields are refilled from preferences each time and any unsaved edits are
        // replaced.
        this.init();

        MSVBaseActivity base = (MSVBaseActivity)getActivity();
        // Shows the content pane and locks the sliding menu; onStop unlocks it again, so the two
        // must stay paired.
        base.getSlidingMenu().showContent();
        base.getSlidingMenu().setSlidingEnabled( false );

    }

    @Override
    public void onStop() {
        super.onStop();

        MSVBaseActivity base = (MSVBaseActivity)getActivity();
        base.getSlidingMenu().setSlidingEnabled( true );

        // A dialog left open would outlive the stopped screen, so it is dismissed and the field is
        // cleared.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    public void init() {
        Typeface font = MSVViewUtility.getDefaultTypeface();

        TextView lblServer = (TextView)getView().findViewById(R.id.lblServer);
        lblServer.setTypeface(font);

        TextView lblPort = (TextView)getView().findViewById(R.id.lblPort);
        lblPort.setTypeface(font);

        TextView lblChromecastID= (TextView)getView().findViewById(R.id.lblChromecastId);
        lblChromecastID.setTypeface(font);

        EditText editServer = (EditText)getView().findViewById(R.id.editServer);

        String serverAddress = MSVPreferences.getInstance().getString("server");

        // A null or empty stored value falls back to a fixed partial value that the user can
        // complete.
        if(serverAddress == null || serverAddress.length() == 0) {
            serverAddress = "10.35.";
        }
        editServer.setText(serverAddress);

        EditText editPort = (EditText)getView().findViewById(R.id.editPort);
        String port = MSVPreferences.getInstance().getString("port");

        // The port defaults to 80 when nothing is stored; onClick later requires it to pass
        // MSVValidation.isNumeric.
        if(port == null || port.length() == 0) {
            port = "80";
        }
        editPort.setText(port);

        EditText edithromecastId = (EditText)getView().findViewById(R.id.editChromecastId);

        String chromecastId = MSVPreferences.getInstance().getString("chromecastId");
        if(chromecastId == null || chromecastId.length() == 0)  {
            chromecastId = "CHROMECAST_APP_ID";
        }
        edithromecastId.setText(chromecastId);


        btnConnect = (Button)getView().findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(this);
        btnConnect.setTypeface(font);


        edithromecastId.setVisibility(View.VISIBLE);
        lblPort.setVisibility(View.VISIBLE);
        editPort.setVisibility(View.VISIBLE);

        editServer.setVisibility(View.VISIBLE);
        lblServer.setText("SERVER ADDRESS");
        btnConnect.setText("CONNECT");
    }

    @Override
    protected void setChromeMenuIcon() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes any items that the activity or other fragments added, so this
        // screen shows no options.
        menu.clear();
    }

    @Override
    public void onClick(View view) {
        Log.i(MSVApplication.APP_LOG_TAG, "Connect");

        EditText editServer = (EditText) getView().findViewById(R.id.editServer);
        EditText editPort = (EditText) getView().findViewById(R.id.editPort);
        EditText edithromecastId = (EditText) getView().findViewById(R.id.editChromecastId);

        String server = editServer.getText().toString();
        String port = editPort.getText().toString();
        String chromecastId = edithromecastId.getText().toString();

        // Checks run in order and stop at the first failure: an empty server, then a port rejected
        // by MSVValidation.isNumeric, then an empty Chromecast ID. Each failure opens its own
        // dialog, kept in errorDialog so onStop can dismiss it.
        if(server.length() == 0) {
            errorDialog = new MSVAlertDialog(this.getActivity(), false);
            errorDialog.setDialogText("Invalid server address");
            errorDialog.setConfirmText("OK");
            errorDialog.show();
        } else if(!MSVValidation.isNumeric(port)) {
            errorDialog = new MSVAlertDialog(this.getActivity(), false);
            errorDialog.setDialogText("Invalid server port");
            errorDialog.setConfirmText("OK");
            errorDialog.show();
        } else if(chromecastId.length() == 0) {
            errorDialog = new MSVAlertDialog(this.getActivity(), false);
            errorDialog.setDialogText("Invalid chromecastId");
            errorDialog.setConfirmText("OK");
            errorDialog.show();
        } else {
            // Saving must come before reconnectToApplicationId. Server and port are passed on
            // directly and are not saved here.
            MSVPreferences.getInstance().setString("chromecastId", chromecastId.toUpperCase());
            // Reconnect chromecast with the stored application ID
            MSVHeuristicManager.getInstance().reconnectToApplicationId();

            connectAndProceed(server, port);
        }
    }

    private void connectAndProceed(String server, String port) {
        // progressDialog comes from MSVBaseFragment; it stays visible until one of the two
        // listener callbacks dismisses it.
        progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Status_Connecting"));
        progressDialog.show();
        MSVServerConnectionManager.getInstance().fetchSatellite(this, server, port);
    }

    @Override
    public void connectionDidSucceed() {
        // Sets the flag read by hasEnteredIp, then closes the progress dialog and pops this
        // fragment off the stack.
        ourHasEnteredIp = true;

        progressDialog.dismiss();

        popFragment();
    }

    @Override
    public void connectionDidFail(String error){
        progressDialog.dismiss();

        errorDialog = new MSVAlertDialog(this.getActivity(), false);
        // Both the error value and the button label are looked up as keys in MSVOasis's strings
        // rather than shown as they are.
        String errorText = MSVOasis.getInstance().getStringFromId(error);
        String okText = MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok");
        errorDialog.setDialogText(errorText);
        errorDialog.setConfirmText(okText);
        errorDialog.show();
    }
}
