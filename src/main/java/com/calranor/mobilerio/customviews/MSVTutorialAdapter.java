/*
 * Builds the pages of a tutorial pager: informational pages with a title, text and picture, and a
 * legal agreement page where the user picks an age option and ticks a box before the close button
 * is enabled. Each new page view is inflated once and given a TutorialTag holding its child
 * widgets; recycled views reuse that tag, so each bind resets every widget's visibility for its
 * position. Acceptance and the age choice live in static fields, so they persist across rebinds
 * and adapter instances. setHomeFragment must be called before the user can click, because the
 * listeners call homeFragment, and destroy must be the last call.
 */
package com.calranor.mobilerio.customviews;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVHomeFragment;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.utility.MSVOasis;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Pager adapter whose pages are built from their position alone, with no backing items.
 */
public class MSVTutorialAdapter extends BaseAdapter
{
	////////////////////////////////////////
    // FIELDS
	////////////////////////////////////////

    private ArrayList<View> views = new ArrayList<View>();
    /**
     * Shared by every instance and not reset by destroy; drives the close button's enabled state
     * and the check image on the agreement page.
     */
    private static boolean isChecked = false;
    /**
     * Index of the checked child in the age radio group, or -1 while nothing has been chosen;
     * reapplied each time the agreement page is bound.
     */
    private static int selectedAge = -1;
    private boolean isShownFromSettings;
    private MSVHomeFragment homeFragment;
    /**
     * Tag of the most recently bound agreement page; the age listener fades in this page's
     * widgets, not necessarily the ones captured when the listener was made.
     */
    private TutorialTag lastTag;

    ////////////////////////////////////////
    // METHODS
    ////////////////////////////////////////

    public void destroy()
    {
    	homeFragment = null;

    	// Removes tracked views from the front until the list is empty, detaching each tag and
    	// listener so no view keeps the fragment or adapter reachable.
    	while (views.size() > 0)
    	{
    		View v = views.get(0);
        	views.remove(0);
        	TutorialTag tag = (TutorialTag)v.getTag();
        	v.setTag(null);
        	// The checkbox's tag holds the close button, so it is cleared too.
        	tag.checkbox.setTag(null);
        	tag.checkbox.setOnClickListener(null);
        	tag.closeButton.setOnClickListener(null);
        	tag.linkButton.setOnClickListener(null);
        	tag.segmentedControl.setOnCheckedChangeListener(null);
        	tag.webview.setWebViewClient(null);
    	}
    	lastTag = null;
    	// The list is gone after this, so inflating another page would find no list to add to.
    	views = null;
    }

    public void setShownFromSettings(boolean isShownFromSettings)
    {
    	this.isShownFromSettings = isShownFromSettings;
    }

    public void setHomeFragment(MSVHomeFragment homeFragment)
    {
    	this.homeFragment = homeFragment;
    }

	@Override
	public int getCount() {
		// With an empty unique id the agreement page is shown even from settings (4 pages); from
		// settings with an id only the three informational pages remain.
		if (MSVPlayerState.getInstance().getUniqueId().length() == 0 || !isShownFromSettings)
			return 4;
		else
			return 3;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Page ids are simply their positions.
		return position;
	}

    @SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TutorialTag tag;
		// Only new views are inflated, wired up and tracked in views; recycled ones reuse their
		// stored tag.
		if(convertView == null) {
			convertView = MSVViewUtility.getLayoutInflater(parent.getContext()).inflate(R.layout.tutorial_page, null);

			tag = new TutorialTag();
			tag.titleView = (TextView) convertView
					.findViewById(R.id.tutorial_title);
			tag.imageView = (ImageView) convertView
					.findViewById(R.id.tutorial_image);
			tag.textView = (TextView) convertView
					.findViewById(R.id.tutorial_text);
            tag.confirmTextView = (TextView) convertView
                    .findViewById(R.id.tutorial_confirm_age_text);
            tag.confirmTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Age_Req_Confirm"));
			tag.closeButton = (MSVTintableButton) convertView
					.findViewById(R.id.tutorial_close_btn);
			tag.checkbox = (ImageButton) convertView
					.findViewById(R.id.tutorial_check);
			tag.webview = (WebView) convertView.findViewById(R.id.tutorial_webview);
			tag.linkButton = (Button) convertView.findViewById(R.id.tutorial_link);
			tag.segmentedControl = (RadioGroup)convertView.findViewById(R.id.tutorial_segmented_control);

			// Lets the checkbox listener reach the close button through the clicked view instead
			// of a captured reference.
			tag.checkbox.setTag(tag.closeButton);
			// 0 marks a web view not yet faded in; the age listener sets it to 1 after the first
			// fade.
			tag.webview.setTag(0);

            // Zero-length animations hide the agreement text and checkbox at alpha 0 until an age
            // option is picked.
            ObjectAnimator.ofFloat(tag.webview, "alpha", 1f, 0f).setDuration(0).start();
            ObjectAnimator.ofFloat(tag.checkbox, "alpha", 1f, 0f).setDuration(0).start();

			convertView.setTag(tag);
			views.add(convertView);

        	Typeface font = MSVViewUtility.getDefaultTypeface();
        	tag.titleView.setTypeface(font);
        	tag.textView.setTypeface(font);
        	tag.closeButton.setTypeface(font);
            tag.confirmTextView.setTypeface(font);
        	tag.linkButton.setTypeface(font);
        	// OR-ing the underline flag keeps the button's other paint flags.
        	tag.linkButton.setPaintFlags(tag.linkButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

			tag.linkButton.setOnClickListener(new OnClickListener() {
				// Fills the [rkt], [lang] and [country] placeholders of the privacy link template
				// before opening it.
				public void onClick(View v) {
					//Go to external HTML page
					homeFragment.showTutorialUrl(MSVOasis.getInstance().getLegalString("Privacy_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl()).replace("[lang]", MSVOasis.getInstance().getLanguageCode()).replace("[country]", MSVOasis.getInstance().getCountryCode()));
				}
			});

			// setLayerType exists only from API 11, so older devices skip it.
			if(Build.VERSION.SDK_INT >= 11) {
				tag.webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			tag.webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					//Make the page background transparent once loaded
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					//Go to external HTML page
					homeFragment.showTutorialUrl(url);

					// Returning true stops the web view from navigating itself; the home fragment
					// shows the link instead.
					return true;
				}
			});
		} else {
			tag = (TutorialTag) convertView.getTag();
		}

		MSVOasis oasis = MSVOasis.getInstance();

        // Every widget's visibility is set in each branch because a recycled view still carries
        // the previous page's settings.
        if(position == 0) {
        	tag.titleView.setText(oasis.getStringAndReplace("Tutorial_Text_What_Head", "[brand name]", "Just Dance"));
        	tag.textView.setText(oasis.getStringAndReplace("Tutorial_Text_What", "[product name]", "Just Dance"));
			tag.imageView.setVisibility(View.VISIBLE);
			tag.closeButton.setVisibility(View.GONE);
			tag.webview.setVisibility(View.GONE);
			tag.checkbox.setVisibility(View.GONE);
			tag.segmentedControl.setVisibility(View.GONE);
			tag.linkButton.setVisibility(View.VISIBLE);
			tag.linkButton.setText(oasis.getLegalString("Link_Text"));
            tag.confirmTextView.setVisibility(View.GONE);
        } else if (position == 1) {
        	tag.titleView.setText(oasis.getStringFromId("Tutorial_Text_How_Head"));
        	tag.textView.setText(oasis.getStringFromId("Tutorial_Text_How"));
			tag.imageView.setVisibility(View.VISIBLE);
			tag.closeButton.setVisibility(View.GONE);
			tag.segmentedControl.setVisibility(View.GONE);
			tag.webview.setVisibility(View.GONE);
			tag.checkbox.setVisibility(View.GONE);
			tag.linkButton.setVisibility(View.GONE);
            tag.confirmTextView.setVisibility(View.GONE);
        } else if (position == 2) {
			tag.titleView.setText(oasis.getStringFromId("Tutorial_Text_JoinRoom_Head"));
			tag.textView.setText(oasis.getStringAndReplace("Tutorial_Text_JoinRoom", "[domain name]", MSVApplication.getGameUrl()));
			tag.imageView.setVisibility(View.VISIBLE);
			tag.webview.setVisibility(View.GONE);
			tag.checkbox.setVisibility(View.GONE);
			tag.segmentedControl.setVisibility(View.GONE);
			tag.linkButton.setVisibility(View.GONE);
            tag.confirmTextView.setVisibility(View.GONE);

			tag.closeButton.setText(oasis.getStringFromId("Tutorial_Text_Button"));
			// A count of 3 means this is the last page (opened from settings), so it gets the
			// close button; otherwise the agreement page follows and owns it.
			if (getCount() == 3) {
				tag.closeButton.setVisibility(View.VISIBLE);

				tag.closeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						homeFragment.closeTutorialPopup();
					}
				});
			} else
				tag.closeButton.setVisibility(View.GONE);
		} else {
        	// Agreement page: no picture, HTML shown in the web view, close button gated by the
        	// checkbox.
        	tag.titleView.setText(oasis.getLegalString("Agreement_Title"));
        	tag.textView.setText("");
			tag.imageView.setVisibility(View.GONE);
			tag.webview.setVisibility(View.VISIBLE);
        	tag.linkButton.setVisibility(View.GONE);
        	tag.segmentedControl.setVisibility(View.VISIBLE);
            tag.confirmTextView.setVisibility(View.VISIBLE);

			tag.closeButton.setText(oasis.getStringFromId("Tutorial_Text_Button"));
			tag.closeButton.setVisibility(View.VISIBLE);
			// Restores the gate from the shared flag, so a rebound page keeps a previous
			// acceptance.
			tag.closeButton.setEnabled(isChecked);
			tag.closeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					homeFragment.closeTutorialPopup();
				}
			});

			tag.checkbox.setVisibility(View.VISIBLE);
			if(isChecked)
				tag.checkbox.setImageResource(R.drawable.tos_check);
			else
				tag.checkbox.setImageDrawable(null);

			tag.checkbox.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Flipping the static flag makes the choice visible to every adapter instance.
					isChecked = !isChecked;
					((MSVTintableButton)v.getTag()).setEnabled(isChecked);

					if(isChecked)
						((ImageButton)v).setImageResource(R.drawable.tos_check);
					else
						((ImageButton)v).setImageDrawable(null);
				}
			});
			lastTag = tag;

			tag.segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Index 0 counts as not meeting the age requirement and any other index as
					// meeting it; checking the second child stores 1 and reports true.
					int btnId = group.getCheckedRadioButtonId();
					View btn = group.findViewById(btnId);
					int idx = group.indexOfChild(btn);

					MSVTutorialAdapter.selectedAge = idx;
					MSVPlayerState.setPlayerFulfillsAgeRequirement(idx != 0);

					// Only the first selection fades in the text and checkbox over 500 ms; later
					// changes find tag 1 and skip it.
					if (lastTag.webview.getTag().equals(0)) {
						lastTag.webview.setTag(1);
						ObjectAnimator.ofFloat(lastTag.webview, "alpha", 0f, 1f).setDuration(500).start();
						ObjectAnimator.ofFloat(lastTag.checkbox, "alpha", 0f, 1f).setDuration(500).start();
					}
				}
			});

			// The listener is attached above first, so restoring a saved choice here also runs the
			// first-time fade-in for this page.
			if (selectedAge != -1) {
				tag.segmentedControl.check(tag.segmentedControl.getChildAt(selectedAge).getId());
			}

			// Each of the three legal links is built from its template with the same placeholder
			// substitutions.
			String link1 = oasis.getLegalString("EULA_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl()).replace("[lang]", MSVOasis.getInstance().getLanguageCode()).replace("[country]", MSVOasis.getInstance().getCountryCode());
			String link2 = oasis.getLegalString("Privacy_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl()).replace("[lang]", MSVOasis.getInstance().getLanguageCode()).replace("[country]", MSVOasis.getInstance().getCountryCode());
			String link3 = oasis.getLegalString("TOS_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl()).replace("[lang]", MSVOasis.getInstance().getLanguageCode()).replace("[country]", MSVOasis.getInstance().getCountryCode());

        	// __link1__, __link2__ and __link3__ become the EULA, privacy and terms links, in that
        	// order.
        	String html = oasis.getLegalString("Agreement_Text").replace("__link1__", link1).replace("__link2__", link2).replace("__link3__", link3);
			html = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"tutorial.css\"></head><body>" + html + "</body></html>";

			// The asset base URL lets the relative tutorial.css link resolve from the app's
			// assets.
			tag.webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }


        // Pages 0 to 2 show drawables named tutorial1 to tutorial3; position 2 gives "tutorial3".
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        if (position != 3) {
            String resourceString = String.format(Locale.ENGLISH, "tutorial%d", position + 1);
            int resourceId = MSVApplication.getContext().getResources().getIdentifier(resourceString, "drawable", MSVApplication.getContext().getPackageName());
            tag.imageView.setImageResource(resourceId);
        }

		return convertView;
	}

	/**
	 * View holder stored as each page view's tag so rebinds skip repeated findViewById lookups.
	 */
	private class TutorialTag {
		public TextView titleView;
		public ImageView imageView;
        public TextView textView;
        public TextView confirmTextView;
        public MSVTintableButton closeButton;
        public ImageButton checkbox;
        public WebView webview;
        public Button linkButton;
        public RadioGroup segmentedControl;
	}
}
