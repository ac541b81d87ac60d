/*
 * Shows the settings popup: a header with the app name and installed version, and a list whose
 * rows are string keys supplied by MSVSettingsListAdapter. A tap matches the key and does one of
 * three things. It can push a web view fragment with a URL built from MSVOasis language, country
 * and legal values, open an external browser, or start the tutorial video activity. The list view
 * is wired in onStart and unwired in onDestroyView, so onItemClick relies on listView being set
 * between those two calls.
 */
package com.calranor.dance.JustDance.popups;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVTutorialVideoActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSettingsListAdapter;
import com.calranor.dance.JustDance.network.MSVServerConnectionManager;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;

public class MSVSettingsFragment extends MSVPopupFragment implements AdapterView.OnItemClickListener{

    /**
     * Set in onStart and cleared in onDestroyView; null outside that window.
     */
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onDestroyView() {
        // Null when onStart never ran for this view. Clearing the adapter and listener drops the
        // list's references to the adapter, which holds the activity, and to this fragment.
        if(listView != null) {
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            listView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set up header using difference font.
        Typeface t = MSVViewUtility.getDefaultTypeface();
        // getView() is the layout inflated in onCreateView, so these lookups assume
        // fragment_settings contains each id.
        TextView header = (TextView)getView().findViewById(R.id.settings_header);
        header.setTypeface(t);
        header.setText(R.string.app_name);

        TextView version = (TextView)getView().findViewById(R.id.version_header);
        version.setTypeface(t);
        try {
            // versionName comes from the installed package, so "1.4" shows as "v1.4". On
            // NameNotFoundException the text keeps its layout default.
            version.setText("v" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Set up adapter for List View
        MSVBaseActivity act = (MSVBaseActivity)getActivity();
        listView = (ListView)getView().findViewById(R.id.settings_list_view);
        // A fresh adapter is built on every start with the hosting activity, which must be an
        // MSVBaseActivity or the cast above throws.
        listView.setAdapter(new MSVSettingsListAdapter(act));
        listView.setOnItemClickListener(this);

        // Flurry tracking
        MSVFlurryManager.getInstance().screenShown("Settings");

        // The cast requires the adapter to stay a BaseAdapter subclass.
        BaseAdapter base  = (BaseAdapter)listView.getAdapter();
        base.notifyDataSetChanged();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items must be String keys or this cast throws. A key that matches no branch
        // below does nothing.
        String entry = (String)listView.getAdapter().getItem(position);

        MSVOasis oasis = MSVOasis.getInstance();

        if(entry.equals("Phone_Settings_Menu_About")) {
            MSVFlurryManager.getInstance().screenShown("About");
            MSVWebViewFragment frag = new MSVWebViewFragment();
            frag.setZoomable(false);
            // Appends the language as a query, so a credits URL plus language "en" becomes
            // "<credits>?lang=en". This assumes the server URL carries no query of its own.
            frag.setUrl(MSVServerConnectionManager.getInstance().getCreditsUrl() + "?lang=" + oasis.getLanguageCode());
            pushFragment(frag);
        } else if(entry.equals("Phone_Settings_Menu_Licences")) {
            MSVFlurryManager.getInstance().screenShown("License");
            MSVWebViewFragment frag = new MSVWebViewFragment();
            frag.setZoomable(false);
            frag.setUrl(MSVServerConnectionManager.getInstance().getLicensesUrl()
                    + "?lang=" + oasis.getLanguageCode());
            pushFragment(frag);
        } else if(entry.equals("Phone_Settings_Menu_ReportProblem")) {
            MSVFlurryManager.getInstance().customerSupport();
            MSVWebViewFragment frag = new MSVWebViewFragment();

            String legalUrl = oasis.getLegalUrl();
            String playerId = MSVPlayerState.getInstance().getUniqueId();
            String languageCode = oasis.getLanguageCode();
            String countryCode = oasis.getCountryCode();
            // Device strings are percent-encoded so spaces cannot break the query: a model "Pixel
            // 5" becomes "Pixel%205". The id, language and country are inserted unencoded.
            String manufacturer = Uri.encode(Build.MANUFACTURER);
            String model = Uri.encode(Build.MODEL);
            String os = Uri.encode(android.os.Build.VERSION.RELEASE);
            String industrialDesign = Uri.encode(
                    Build.DEVICE);

            String url = String.format("http://%s/reportProblem?id=%s&platform=61&lang=%s&country=%s&manufacturer=%s&model=%s&os_version=%s&industrial_design_name=%s",
                    legalUrl,
                    playerId,
                    languageCode,
                    countryCode,
                    manufacturer,
                    model,
                    os,
                    industrialDesign);
            frag.setUrl(url);

            pushFragment(frag);
        } else if(entry.equals("Phone_Settings_Menu_Feedback")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(oasis.getLegalString("Survey_Link").replace("[ID]", MSVPlayerState.getInstance().getUniqueId())));
            startActivity(browserIntent);

            // The popup closes once the browser is launched, since nothing is pushed here.
            onCloseAction();
        } else if(entry.equals("Phone_Generic_Text_ToS")) {
            MSVFlurryManager.getInstance().screenShown("TOS");
            MSVWebViewFragment frag = new MSVWebViewFragment();
            // The link template's placeholders are filled by plain text replacement: [rkt] with
            // the legal host, [lang] and [country] with locale codes. Placeholders absent from the
            // template are left alone.
            frag.setUrl(oasis.getLegalString("TOS_Link")
                    .replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
                    .replace("[lang]", MSVOasis.getInstance().getLanguageCode())
                    .replace("[country]", MSVOasis.getInstance().getCountryCode()));
            pushFragment(frag);
        } else if(entry.equals("Phone_Generic_Text_EULA")) {
            MSVFlurryManager.getInstance().screenShown("EULA");
            MSVWebViewFragment frag = new MSVWebViewFragment();
            // Same placeholder substitution as the terms of service, on the EULA template.
            frag.setUrl(oasis.getLegalString("EULA_Link")
                    .replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
                    .replace("[lang]", MSVOasis.getInstance().getLanguageCode())
                    .replace("[country]", MSVOasis.getInstance().getCountryCode()));
            pushFragment(frag);
        } else if(entry.equals("Phone_Settings_Menu_PrivacyPolicy")) {
            MSVFlurryManager.getInstance().screenShown("PrivacyPolicy");
            MSVWebViewFragment frag = new MSVWebViewFragment();
            // Same placeholder substitution, on the privacy template.
            frag.setUrl(oasis.getLegalString("Privacy_Link")
                    .replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
                    .replace("[lang]", MSVOasis.getInstance().getLanguageCode())
                    .replace("[country]", MSVOasis.getInstance().getCountryCode()));
            pushFragment(frag);
        } else if(entry.equals("Phone_Settings_Menu_Instruction_Video")) {


            // Closes the popup before launching the tutorial.
            onCloseAction();
            Intent intent = new Intent(getActivity(), MSVTutorialVideoActivity.class);
            // Passes the room's current auto-join flag through to the tutorial activity.
            intent.putExtra("auto_join", MSVDanceRoom.getInstance().isAutoJoinEnabled());
            // Started through the activity, so the result arrives in the activity's
            // onActivityResult with request code 21412, not in this fragment.
            getActivity().startActivityForResult(intent, 21412);
        }
    }
}
