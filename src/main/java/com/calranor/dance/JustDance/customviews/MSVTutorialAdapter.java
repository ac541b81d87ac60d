/*
 * Builds the pages of a swipeable tutorial or, when the age page flag is set, a single legal
 * agreement page, each page being one inflated tutorial_page layout. getView inflates a page once,
 * caches its widgets in a TutorialTag and keeps it in views, then fills it by position through
 * setupEula or setupTutorial. Those methods reset the visibility of each widget because a page may
 * be reused for another position. Links and the accept button hand control back to the shared
 * homeFragment, so setHomeFragment has to be called before pages are shown, and destroy detaches
 * the listeners when the host is done.
 */
package com.calranor.dance.JustDance.customviews;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVHomeFragment;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.util.ArrayList;

public class MSVTutorialAdapter extends BaseAdapter {

	/**
	 * Every page inflated by getView, kept so destroy can detach the listeners of each one.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	private MSVHomeFragment homeFragment;
	private boolean isIncludeAgePage;
	
	/**
	 * Holds a page's child widgets so a reused page is refilled without searching its layout
	 * again.
	 */
	private class TutorialTag {
		public TextView titleView;
		public ImageView imageView;
		public TextView textView;
		public MSVTintableButton closeButton;
		public WebView webview;
		public Button linkButton;
	}
	
	// Releases the listeners and references held by the created pages
	public void destroy() {
		homeFragment = null;
		// Takes pages from the front until the list is empty; each page here came from getView and
		// so carries a TutorialTag. Clearing the click listeners and the WebViewClient drops the
		// inner classes that reference this adapter and its fragment.
		while (views.size() > 0) {
			View v = views.get(0);
			views.remove(0);
			TutorialTag tag = (TutorialTag)v.getTag();
			v.setTag(null);
			tag.closeButton.setOnClickListener(null);
			tag.linkButton.setOnClickListener(null);
			tag.webview.setWebViewClient(null);
		}
		views = null;
	}
	
	/**
	 * Set to true if the legal page is included to the view.
	 * 
	 * @param isIncludeAgePage Set to true if the legal page is included to the view
	 */
	public void setIncludeAgePage(boolean isIncludeAgePage) {
		// Read by getCount and getView, so changing it alters both the page count and which setup
		// method fills each page; pages already built keep their old content until the adapter is
		// asked for them again.
		this.isIncludeAgePage = isIncludeAgePage;
	}
	
	/**
	 * Sets the fragment of the tutorial to notify that was closed.
	 * 
	 * @param homeFragment The MSVHomeFragment that has the tutorial
	 */
	public void setHomeFragment(MSVHomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// One page when the player has no unique id yet or the legal page is requested, otherwise
		// three tutorial pages; for example an empty id with the flag false gives 1, so only
		// position 0 of setupTutorial is shown.
		if (MSVPlayerState.getInstance().getUniqueId().length() == 0 ||
			isIncludeAgePage) {
			return 1;
		}
		return 3;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// First use of this slot: inflate, cache the widgets in a tag, record the page for
			// destroy, and attach the listeners that do not depend on position; later calls reuse
			// convertView and skip all of this.
			convertView = MSVViewUtility.getLayoutInflater(parent.getContext()).inflate(R.layout.tutorial_page, null);
			
			TutorialTag tag = new TutorialTag();
			tag.titleView = (TextView) convertView.findViewById(R.id.tutorial_title);
			tag.imageView = (ImageView) convertView.findViewById(R.id.tutorial_image);
			tag.textView = (TextView) convertView.findViewById(R.id.tutorial_text);
			tag.closeButton = (MSVTintableButton) convertView.findViewById(R.id.tutorial_close_btn);
			tag.webview = (WebView) convertView.findViewById(R.id.tutorial_webview);
			tag.linkButton = (Button)convertView.findViewById(R.id.tutorial_link);
			tag.webview.setTag(1);
			convertView.setTag(tag);
			views.add(convertView);
			
			Typeface font = MSVViewUtility.getDefaultTypeface();
			tag.titleView.setTypeface(font);
			tag.textView.setTypeface(font);
			tag.closeButton.setTypeface(font);
			tag.linkButton.setTypeface(font);
			// Adds underlining to the paint flags the button already has instead of replacing
			// them.
			tag.linkButton.setPaintFlags(tag.linkButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			
			tag.linkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Builds the privacy URL from its legal template by putting the legal base
					// URL, language code and country code in place of [rkt], [lang] and [country];
					// the same substitution builds each link in setupEula and setupTutorial.
					homeFragment.showTutorialUrl(MSVOasis.getInstance().getLegalString("Privacy_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
									.replace("[lang]", MSVOasis.getInstance().getLanguageCode())
									.replace("[country]", MSVOasis.getInstance().getCountryCode()));					
				}
				
			});
			
            // setLayerType exists only from Honeycomb onward, so older devices skip the call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                tag.webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
			
			// Returning true from shouldOverrideUrlLoading keeps the WebView from navigating, so
			// any link tapped in the agreement is opened through the fragment instead; after each
			// load the background is made transparent.
			tag.webview.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url)
				{
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					homeFragment.showTutorialUrl(url);
					return true;
				}
			});
		}
		
		TutorialTag tag = (TutorialTag) convertView.getTag();
		// Runs on every page fill, whichever setup branch follows.
		MSVPlayerState.setPlayerFulfillsAgeRequirement(true);
		if (isIncludeAgePage) {
			setupEula(tag, position);
		} else {
			setupTutorial(tag, position);
		}
		return convertView;
	}
	
	/**
	 * Fills a page as the legal agreement, with an accept button that closes the tutorial and
	 * reports a Close action; position is not used, so each page gets the same content. Image and
	 * link are hidden so a reused tutorial page shows only the title, the web text and the button.
	 */
	void setupEula(TutorialTag tag, int position) {
		MSVOasis oasis = MSVOasis.getInstance();
		tag.titleView.setText(oasis.getLegalString("Agreement_Title"));
		tag.textView.setText("");
		tag.imageView.setVisibility(View.GONE);
		tag.webview.setVisibility(View.VISIBLE);
		tag.linkButton.setVisibility(View.GONE);
		
		tag.closeButton.setText(oasis.getStringFromId("Phone_Generic_text_EULA__I_ACCEPT"));
		tag.closeButton.setVisibility(View.VISIBLE);
		tag.closeButton.setEnabled(true);
		tag.closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				homeFragment.didCloseTutorial();
				MSVFlurryManager.getInstance().sendPopAction("Close", "Tutorial");
			}			
		});
		
		String link1 = oasis.getLegalString("EULA_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
				.replace("[lang]", MSVOasis.getInstance().getLanguageCode())
				.replace("[country]", MSVOasis.getInstance().getCountryCode());
		
		String link2 = oasis.getLegalString("Privacy_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
				.replace("[lang]", MSVOasis.getInstance().getLanguageCode())
				.replace("[country]", MSVOasis.getInstance().getCountryCode());
		
		String link3 = oasis.getLegalString("TOS_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
				.replace("[lang]", MSVOasis.getInstance().getLanguageCode())
				.replace("[country]", MSVOasis.getInstance().getCountryCode());
		
		// Agreement_Text carries the markers __link1__, __link2__ and __link3__, which receive the
		// EULA, privacy and terms URLs in that order.
		String html = oasis.getLegalString("Agreement_Text").replace("__link1__", link1)
			.replace("__link2__", link2)
			.replace("__link3__", link3);
		html = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"tutorial.css\"></head><body>" + html + "</body></html>";
		// The asset base URL lets the relative tutorial.css reference load from the app's assets
		// folder.
		tag.webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}
	
	/**
	 * Fills one tutorial page by position; each branch sets the visibility of the widgets it
	 * relies on, since the page may have shown another position before.
	 */
	void setupTutorial(TutorialTag tag, int position) {
		MSVOasis oasis = MSVOasis.getInstance();
		if (position == 0) {
			// The first page also shows the underlined privacy link whose listener was set in
			// getView.
			tag.titleView.setText(oasis.getStringAndReplace("Tutorial_Text_What_Head", "[brand name]", "Just Dance"));
			tag.textView.setText(oasis.getStringAndReplace("Tutorial_Text_What", "[product name]", "Just Dance"));
			tag.imageView.setVisibility(View.VISIBLE);
			tag.closeButton.setVisibility(View.GONE);
			tag.webview.setVisibility(View.GONE);
			tag.linkButton.setVisibility(View.VISIBLE);
			tag.linkButton.setText(oasis.getLegalString("Link_Text"));
			
		} else if (position == 1) {
			tag.titleView.setText(oasis.getStringFromId("Tutorial_Text_How_Head"));
			tag.textView.setText(oasis.getStringFromId("Tutorial_Text_How"));
			tag.imageView.setVisibility(View.VISIBLE);
			tag.closeButton.setVisibility(View.GONE);
			tag.webview.setVisibility(View.GONE);
			tag.linkButton.setVisibility(View.GONE);
			
		} else if (position == 2) {
			tag.titleView.setText(oasis.getStringFromId("Tutorial_Text_JoinRoom_Head"));
			tag.textView.setText(oasis.getStringAndReplace("Tutorial_Text_JoinRoom", "[domain name]", MSVApplication.getGameUrl()));
			tag.imageView.setVisibility(View.VISIBLE);
			tag.webview.setVisibility(View.GONE);
			tag.linkButton.setVisibility(View.GONE);
			tag.closeButton.setText(oasis.getStringFromId("Phone_Generic_text_EULA__I_ACCEPT"));
			// The accept button appears on this last tutorial page only when the adapter reports
			// three pages; it closes the tutorial through the fragment and reports a Close action.
			if (getCount() == 3) {
				tag.closeButton.setVisibility(View.VISIBLE);
				tag.closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						homeFragment.didCloseTutorial();
						MSVFlurryManager.getInstance().sendPopAction("Close", "Tutorial");
					}					
				});
			} else {
				tag.closeButton.setVisibility(View.GONE);
			}
			
		} else {
			// Any other position gets the same agreement page as setupEula, but with the
			// Tutorial_Text_Button label on its button.
			tag.titleView.setText(oasis.getLegalString("Agreement_Title"));
			tag.textView.setText("");
			tag.imageView.setVisibility(View.GONE);
			tag.webview.setVisibility(View.VISIBLE);
			tag.linkButton.setVisibility(View.GONE);
			
			tag.closeButton.setText(oasis.getStringFromId("Tutorial_Text_Button"));
			tag.closeButton.setVisibility(View.VISIBLE);
			tag.closeButton.setEnabled(true);
			tag.closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					homeFragment.didCloseTutorial();
					MSVFlurryManager.getInstance().sendPopAction("Close", "Tutorial");
				}			
			});
			
			String link1 = oasis.getLegalString("EULA_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
					.replace("[lang]", MSVOasis.getInstance().getLanguageCode())
					.replace("[country]", MSVOasis.getInstance().getCountryCode());
			
			String link2 = oasis.getLegalString("Privacy_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
					.replace("[lang]", MSVOasis.getInstance().getLanguageCode())
					.replace("[country]", MSVOasis.getInstance().getCountryCode());
			
			String link3 = oasis.getLegalString("TOS_Link").replace("[rkt]", MSVOasis.getInstance().getLegalUrl())
					.replace("[lang]", MSVOasis.getInstance().getLanguageCode())
					.replace("[country]", MSVOasis.getInstance().getCountryCode());
			
			String html = oasis.getLegalString("Agreement_Text").replace("__link1__", link1)
				.replace("__link2__", link2)
				.replace("__link3__", link3);
			html = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"tutorial.css\"></head><body>" + html + "</body></html>";
			tag.webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
			
		}
	
	}
	
}
