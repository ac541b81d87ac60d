/*
 * Lets the user pick a preset server or type a host and port, checks the input, and asks the
 * shared connection manager to connect, with this fragment as the listener for the result. init
 * fills a spinner with preset addresses, and choosing one writes its host and port into the two
 * edit fields. onClick validates those fields and calls connectAndProceed, which shows the
 * inherited progress dialog and starts the connection. The manager then calls
 * connectionDidSucceed, which sets a static flag and pops the fragment, or connectionDidFail,
 * which shows an error dialog. The errorDialog field is shared by the click and failure paths and
 * is dismissed in onStop.
 */
package com.calranor.dance.JustDance;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.calranor.dance.JustDance.customviews.MSVAlertDialog;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.network.MSVRocketConnectionListener;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.popups.MSVBaseFragment;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;
import com.calranor.dance.JustDance.utility.MSVValidation;

import java.util.ArrayList;
import java.util.List;

public class MSVServerFragment extends MSVBaseFragment implements View.OnClickListener, MSVRocketConnectionListener
{
	/**
	 * Static, so the value outlives this fragment instance; only connectionDidSucceed sets it, and
	 * nothing here clears it.
	 */
	private static boolean hasEnteredConnectionDetails = false;
	private Button btnConnect;
	private MSVAlertDialog errorDialog;

	public static boolean hasEnteredConnectionDetails()
	{
		return hasEnteredConnectionDetails;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedData)
    {
    	return inflator.inflate(R.layout.activity_server, container, false);
    }

	@Override
    public void onDestroyView()
    {
    	// The null check covers a view destroyed before init ran; clearing the listener drops the
    	// button's reference back to this fragment.
    	if (btnConnect != null)
    	{
    		btnConnect.setOnClickListener(null);
    		btnConnect = null;
    	}
    	super.onDestroyView();
    }
	
	@Override
    public void onStart()
    {
		super.onStart();
		MSVBaseActivity act = (MSVBaseActivity) getActivity();
		setHasOptionsMenu(false);
		act.setActionBarVisible(false);
        // init runs on every onStart, so the spinner, its adapter and the edit fields are rebuilt,
        // and the selection is reset to the first preset each time the fragment starts.
        init();

		Context context = MSVApplication.getContext();
		// Both storage permissions are requested together if either one is missing, through the
		// static base activity rather than this fragment's host.
		if (ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
			|| ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(MSVBaseActivity.getActivity(), new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},133);
		}
    }

	@Override
    public void onStop()
    {
		super.onStop();
    	// Dismissing here keeps an error dialog from outliving the visible fragment.
    	if (errorDialog != null)
    	{
    		errorDialog.dismiss();
    		errorDialog = null;
    	}
    }

    /**
     * Empty body, so this screen sets no menu icon here.
     */
    @Override
    protected void setChromeMenuIcon()
    {
    	
    }

	/**
	 * Initialize the view.
	 */
	public void init()
	{
		final Typeface font = MSVViewUtility.getDefaultTypeface();
		final View view = getView();
		final TextView lblServer = (TextView) view.findViewById(R.id.lblServer);
		lblServer.setTypeface(font);
		final TextView lblPort = (TextView) view.findViewById(R.id.lblPort);
		lblPort.setTypeface(font);
		
		// List order fixes the spinner positions: index 0 is the only entry flagged local and is
		// the one selected by default below.
		final List<ServerAddress> addresses = new ArrayList<ServerAddress>();
        addresses.add(new ServerAddress("Local address", "10.35.", 4001, true));
        addresses.add(new ServerAddress("UAT", "uat-gs.example", 4001));
        addresses.add(new ServerAddress("SAT", "sat-gs.example", 4001));
        addresses.add(new ServerAddress("SAT", "sat-gs-3.example", 4001));
        addresses.add(new ServerAddress("SAT", "sat-gs-4.example", 4001));
        
		final EditText editServer = (EditText) view.findViewById(R.id.editServer);
		final EditText editPort = (EditText) view.findViewById(R.id.editPort);
		
		final Spinner spinner = (Spinner) view.findViewById(R.id.dd_addresses);
		SpinnerAdapter adapter = new ServerAdapter(getActivity(), addresses);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes the same list given to the adapter, so the two must stay in
				// step.
				ServerAddress serverAddress = addresses.get(position);
				String url = serverAddress.getUrl();
				String port = ""+serverAddress.getPort();
				if (serverAddress.isLocal())
				{
					// For the local entry, the saved "server" and "port" preferences replace the
					// preset only when non-null and non-empty, and each falls back on its own; for
					// example, a saved server with an empty saved port keeps port 4001.
					String localServer = MSVPreferences.getInstance().getString("server");
					if (localServer != null && localServer.length() > 0)
					{
						url = localServer;
					}
					String localPort = MSVPreferences.getInstance().getString("port");
					if (localPort != null && localPort.length() > 0)
					{
						port = localPort;
					}
				}
				editServer.setText(url);
				editPort.setText(port);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});
		// Selecting index 0 lets the listener above fill the edit fields with the local entry's
		// values.
		spinner.setSelection(0);

		btnConnect = (Button) view.findViewById(R.id.btnConnect);
		btnConnect.setOnClickListener(this);
		btnConnect.setTypeface(font);

		lblPort.setVisibility(View.VISIBLE);
		editPort.setVisibility(View.VISIBLE);
		editServer.setVisibility(View.VISIBLE);

		lblServer.setText("SERVER ADDRESS");
		btnConnect.setText("CONNECT");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
	}

	@Override
	public void onClick(View v)
	{
		Log.i("RIO", "Connect");
		// The fields are looked up again because init's locals are out of scope here.
		final EditText editServer = (EditText) getView().findViewById(R.id.editServer);
		final EditText editPort = (EditText) getView().findViewById(R.id.editPort);
		String inServer = editServer.getText().toString();
		String inPort = editPort.getText().toString();

		// An empty server is checked first, then the port must pass MSVValidation.isNumeric; only
		// when both pass does a connection start. Each error branch replaces errorDialog with a
		// new dialog.
		if (inServer.length() == 0)
		{
			errorDialog = new MSVAlertDialog(getActivity(), false);
			errorDialog.setDialogText("Invalid server address");
			errorDialog.setConfirmText("OK");
			errorDialog.show();
		}
		else if (!MSVValidation.isNumeric(inPort))
		{
			errorDialog = new MSVAlertDialog(getActivity(), false);
			errorDialog.setDialogText("Invalid server port");
			errorDialog.setConfirmText("OK");
			errorDialog.show();
		}
		else
		{
			connectAndProceed(inServer, inPort);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the whole hosting activity instead of popping this fragment.
		getActivity().finish();
	}

	private void connectAndProceed(String serverAdress, String port)
	{
		// The progress dialog is shown before connect starts, and each of the two listener
		// callbacks dismisses it.
		progressDialog.setMessage(MSVOasis.getInstance().getStringFromId("Phone_Status_Connecting"));
		progressDialog.show();
		MSVServerConnectionManager.getInstance().connect(this, serverAdress, port);
	}

	@Override
	public void connectionDidSucceed()
	{
		// The flag is set before popFragment, so hasEnteredConnectionDetails already returns true
		// once the fragment is gone.
		hasEnteredConnectionDetails = true;
		progressDialog.dismiss();
		popFragment();
	}

	@Override
	public void connectionDidFail(String errorId)
	{
		progressDialog.dismiss();
		errorDialog = new MSVAlertDialog(getActivity(), false);
		// errorId is a key resolved through MSVOasis, the same lookup used for the connecting
		// message.
		String errorMessage = MSVOasis.getInstance().getStringFromId(errorId);
		String errorOk = MSVOasis.getInstance().getStringFromId("Button_Pop_Up_Wrong_Room_Number_Ok");
		errorDialog.setDialogText(errorMessage);
		errorDialog.setConfirmText(errorOk);
		errorDialog.show();
	}
	
	/**
	 * Uses the platform two-line list item for both the closed spinner and its dropdown: text1
	 * shows the title and text2 shows host:port from ServerAddress.toString.
	 */
	private class ServerAdapter extends ArrayAdapter<ServerAddress>
	{
        public ServerAdapter(android.content.Context context, java.util.List<ServerAddress> addresses)
        {
            super(context, android.R.layout.simple_list_item_2, addresses);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) 
        {
            return getView(position, convertView, parent);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View view = convertView;
            // A recycled convertView is reused and only rebinds its text; a new row is inflated
            // only when none is given.
            if(view == null) 
            {
                view = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
            }

            ServerAddress address = getItem(position);
            ((TextView)view.findViewById(android.R.id.text1)).setText(address.getTitle());
            ((TextView)view.findViewById(android.R.id.text2)).setText(address.toString());

            return view;
        }
    }
	/**
	 * Holds one preset entry; the three-argument constructor sets isLocal to false.
	 */
	private static class ServerAddress
	{
		private String title;
		private String url;
		private int port;
		private boolean isLocal;

		public ServerAddress(String title, String url, int port)
		{
			this(title, url, port, false);
		}
		
		public ServerAddress(String title, String url, int port, boolean isLocal)
		{
			this.title = title;
			this.url = url;
			this.port = port;
			this.isLocal = isLocal;
		}
		
		public String getTitle()
		{
			return title;
		}
		
		public String getUrl()
		{
			return url;
		}
		
		public int getPort()
		{
			return port;
		}
		
		public boolean isLocal()
		{
			return isLocal;
		}
		
		@Override
		public String toString() 
		{
			// Builds the spinner's second line, for example url "host" and port 4001 give
			// "host:4001".
			return url+":"+port;
		}
	}
}
