/*
 * Shows the settings popup: a header with the app name and the installed version, and a list
 * filled by MSVSettingsListAdapter whose items are string keys. onItemClick compares the tapped
 * key with fixed keys. Most entries push a web view fragment built from server or legal URLs plus
 * the language and country codes. Feedback opens an external browser and closes the popup, and the
 * tutorial entry closes settings and asks the home fragment to show the tutorial. Most entries
 * also report a screen name to the screen-tracking singleton.
 */
package com.calranor.mobilerio.popups;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.MSVHomeFragment;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVSettingsListAdapter;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.utility.MSVFlurryManager;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVSettingsFragment extends MSVPopupFragment implements AdapterView.OnItemClickListener {
	private ListView listView;
	/**
	 * Set by the caller and used only by the tutorial entry, which does nothing while this is
	 * null.
	 */
	private MSVHomeFragment homeFragment;

	/*
	 * * * *      FRAGMENT LIFECYCLE
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }


    @Override
    public void onDestroyView() {

        // Clearing the adapter and the listener unhooks this fragment from the list, so the
        // destroyed view keeps no reference to it.
        if (listView != null) {
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            listView = null;
        }

        super.onDestroyView();
    }


	/*
	 * * * *      GETTER / SETTER
	 */

	public MSVHomeFragment getHomeFragment()
	{
		return this.homeFragment;
	}

	public void setHomeFragment(MSVHomeFragment homeFragment)
	{
		this.homeFragment = homeFragment;
	}


	/*
	 * * * *      LOGIC
	 */

	@Override
	public void onStart() {
		super.onStart();

		Typeface t = MSVViewUtility.getDefaultTypeface();

		TextView header = (TextView)  this.getView().findViewById(R.id.settings_header);
		header.setTypeface(t);
		header.setText(R.string.app_name);

		TextView version = (TextView)  this.getView().findViewById(R.id.version_header);
		version.setTypeface(t);
		try {
			// Shows "v" plus the package's versionName; if the package lookup fails, the stack
			// trace is printed and the header keeps its layout text.
			version.setText("v" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        MSVBaseActivity act = (MSVBaseActivity)getActivity();
        listView = (ListView)this.getView().findViewById(R.id.settings_list_view);
        // A new adapter bound to the hosting activity is built on every start.
        listView.setAdapter(new MSVSettingsListAdapter(act));
		listView.setOnItemClickListener(this);

		MSVFlurryManager.getInstance().screenShown("Settings");

        // force the adapter (list) to update the data (list state strings)
        BaseAdapter base = (BaseAdapter)listView.getAdapter();
        base.notifyDataSetChanged();
	}


	/*
	 * * * *      ONITEMCLICK
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Each list item is a string key that the branches below match exactly; a key that matches
        // none of them does nothing.
        String entry = (String)listView.getAdapter().getItem(position);

        MSVOasis oasis = MSVOasis.getInstance();



		if(entry.equals("Phone_Settings_Menu_About"))
		{
			MSVFlurryManager.getInstance().screenShown("About");

			MSVWebViewFragment frag = new MSVWebViewFragment();
			frag.setZoomable(false);
			// The About and licence pages add ?lang=<language code> to their server URLs, and both
			// are shown with zoom turned off.
			frag.setUrl(MSVServerConnectionManager.getInstance().getCreditsUrl() + "?lang=" + oasis.getLanguageCode());
			this.pushFragment(frag);
		}
        else if(entry.equals("Phone_Settings_Menu_Licences"))
		{
			MSVFlurryManager.getInstance().screenShown("License");

			MSVWebViewFragment frag = new MSVWebViewFragment();
			frag.setZoomable(false);
			frag.setUrl(MSVServerConnectionManager.getInstance().getLicensesUrl() + "?lang=" + oasis.getLanguageCode());
			this.pushFragment(frag);
		}
        else if(entry.equals("Phone_Settings_Menu_ReportProblem")) {
            MSVFlurryManager.getInstance().customerSupport();

            MSVWebViewFragment frag = new MSVWebViewFragment();
            // The report URL combines the getLegalUrl value, the player's unique id, a fixed
            // platform value and the language and country codes.
            String url = String.format("http://%s/reportProblem?id=%s&platform=61&lang=%s&country=%s",
                    MSVOasis.getInstance().getLegalUrl(),
                    MSVPlayerState.getInstance().getUniqueId(),
                    MSVOasis.getInstance().getLanguageCode(),
                    MSVOasis.getInstance().getCountryCode());
            frag.setUrl(url);
            this.pushFragment(frag);
        }
		else if(entry.equals("Phone_Settings_Menu_Feedback"))
		{
			// The survey link's [ID] placeholder becomes the player's unique id; the browser is
			// started before the popup closes.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(oasis.getLegalString("Survey_Link").replace("[ID]",MSVPlayerState.getInstance().getUniqueId())));
            startActivity(browserIntent);
			this.onCloseAction();
		}
		else if(entry.equals("Phone_Generic_Text_ToS"))
		{
			MSVFlurryManager.getInstance().screenShown("TOS");

			MSVWebViewFragment frag = new MSVWebViewFragment();
			// The link template's [rkt], [lang] and [country] placeholders are replaced by the
			// getLegalUrl value and the language and country codes; the EULA and privacy entries
			// below follow the same pattern.
			frag.setUrl(oasis.getLegalString("TOS_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl()).replace("[lang]", MSVOasis.getInstance().getLanguageCode()).replace("[country]", MSVOasis.getInstance().getCountryCode()));
			this.pushFragment(frag);
		}
		else if(entry.equals("Phone_Generic_Text_EULA"))
		{
			MSVFlurryManager.getInstance().screenShown("EULA");

			MSVWebViewFragment frag = new MSVWebViewFragment();
			frag.setUrl(oasis.getLegalString("EULA_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl()).replace("[lang]", MSVOasis.getInstance().getLanguageCode()).replace("[country]", MSVOasis.getInstance().getCountryCode()));
			this.pushFragment(frag);
		}
		else if(entry.equals("Phone_Settings_Menu_PrivacyPolicy"))
		{
			MSVFlurryManager.getInstance().screenShown("PrivacyPolicy");
            
			MSVWebViewFragment frag = new MSVWebViewFragment();
			frag.setUrl(oasis.getLegalString("Privacy_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl()).replace("[lang]", MSVOasis.getInstance().getLanguageCode()).replace("[country]", MSVOasis.getInstance().getCountryCode()));
			this.pushFragment(frag);
		}
		else if(entry.equals("Phone_Settings_Menu_Tutorial"))
		{
            MSVHomeFragment home = this.getHomeFragment();
			// close settings, then show the tutorial
            if(home != null) {
                this.onCloseAction();
                home.showTutorialPopup(true);
			}
		}
	}

}
