/*
 * Runs the tutorial popup as a swipeable ViewFlow of pages from MSVTutorialAdapter, along with a
 * WebView that replaces the pages when showUrl is called and a back button that returns to them.
 * The static lastPage and lastWebPage outlive the instance, so a new tutorial reopens on the same
 * page and web address. onStart builds and wires everything, and onDestroy detaches the listeners
 * and drops the references. The cancel action steps back through the web view, then earlier pages,
 * then leaves.
 */
package com.calranor.dance.JustDance.popups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.MSVHomeFragment;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVTintableImageButton;
import com.calranor.dance.JustDance.customviews.MSVTutorialAdapter;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;

import org.taptwo.android.widget.ViewFlow;

public class MSVTutorialFragment extends MSVPopupFragment implements ViewFlow.ViewSwitchListener{

	private WebView 							webview;
	private ProgressBar							spinner;
	private MSVTintableImageButton						back;
	private ViewFlow							viewFlow;
	private MSVTutorialAdapter					adapter=null;
	/**
	 * Set through setIsShownFromSettings. When true, the adapter adds the age page, and backing
	 * out past the first page finishes the whole activity.
	 */
	private boolean								isIncludeAgePage;
	private boolean								isActivateSettingsOnExit;
	/**
	 * Static, so the values survive across fragment instances. They are reset by close, by onStop
	 * under its condition, and by the back button for the web page.
	 */
	private static int 							lastPage = 0;
	private static String						lastWebPage = "";
	/**
	 * Set by showUrl so the next navigation the WebView requests loads inside it. It is cleared
	 * when that navigation passes through or a page finishes.
	 */
	private boolean								shouldLoadUrl;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_tutorial, container, false);
	}
	
	@Override
	public void onDestroy(){
		
		if(viewFlow!=null){
			
			// Scrolling is stopped before the listener and adapter are detached.
			viewFlow.killScroll();
			viewFlow.setVisibility(View.GONE);
			viewFlow.setOnViewSwitchListener(null);
			viewFlow.setAdapter(null);
			viewFlow = null;
		}
		
		if(adapter!=null){
			
			adapter.destroy();
			adapter=null;
		}
		
		if(webview!=null){
			
			webview.setWebViewClient(null);
			webview.setPictureListener(null);
			webview.stopLoading();
			webview = null;
		}

		spinner = null;
		
		if(back!=null) {
			
			back.setOnClickListener(null);
			back=null;
		}

		super.onDestroy();
	}
	
	@Override
	public void onStart(){
		
		super.onStart();

		// The current fragment must be an MSVHomeFragment, or this cast throws.
		MSVHomeFragment homeFragment = (MSVHomeFragment) MSVBaseActivity.getCurrentFragment();
		adapter = new MSVTutorialAdapter();
		adapter.setHomeFragment(homeFragment);

		
		adapter.setIncludeAgePage(isIncludeAgePage);
		
		viewFlow = (ViewFlow) getView().findViewById(R.id.tutorial_viewflow);
		viewFlow.setAdapter(adapter);
		viewFlow.setOnViewSwitchListener(this);
		// Reopens the page the user last switched to, which onSwitched records.
		viewFlow.setSelection(lastPage);
		
		spinner = (ProgressBar) getView().findViewById(R.id.tutorial_spinner);
		webview = (WebView) getView().findViewById(R.id.tutorial_webview);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		
		MSVFlurryManager.getInstance().screenShown("Eula");
		
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean result = false;
				
				if(shouldLoadUrl || url.endsWith("PrivacyPolicy")
						|| url.contains("/createTicket?email=")
						|| url.contains("/termsofuse")
						|| url.contains("/privacypolicy")
						|| url.contains("/eula"))
					shouldLoadUrl = false;
				else {
					
					String finalUrl = ((Uri.parse(url).getScheme() == null) ? "http://" + url : url);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
					startActivity(browserIntent);
					
					result = true;
				}
				
				return (result);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) { }
	
			@Override
			public void onPageFinished(WebView view, String url) {
				
				shouldLoadUrl = false;
				spinner.setVisibility(View.GONE);
			}
		});
		
		webview.setPictureListener(new WebView.PictureListener() {
			
			@Deprecated
			@Override
			public void onNewPicture(WebView webview, Picture picture) { spinner.setVisibility(View.GONE); }
		});
		
		back = (MSVTintableImageButton) getView().findViewById(R.id.tutorial_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Blanking the page before hiding it means the next showing does not flash the old
				// content. Clearing lastWebPage keeps onStart from reopening it.
				webview.loadUrl("about:blank");
				back.setVisibility(View.GONE);
				webview.setVisibility(View.GONE);
				viewFlow.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);
				
				lastWebPage = "";
			}
		});
		
		// Restores the web page that was open when an earlier instance stopped.
		if(lastWebPage.length()>0) {
			
			showUrl(lastWebPage);
		}	
	}
	
	@Override
	public void onStop(){
		
		super.onStop();
		
		// Resets the saved position only when the player has a unique id and the age page is
		// included.
		if(MSVPlayerState.getInstance().getUniqueId().length() > 0 && isIncludeAgePage) {
		
			lastPage = 0;
			lastWebPage = "";
		}
	}
	
	@Override
	public void onCancelAction(){
		
		// Backs out in order: the open web page first, then one page left, and only when
		// scrollLeft reports no move does it leave the tutorial.
		if (back.getVisibility() == View.VISIBLE)
			back.performClick();
		else {
			
			if(!viewFlow.scrollLeft(15))
			{
				if(!isIncludeAgePage)
				{
					if( isActivateSettingsOnExit )
					{
						super.onCloseAction();
						MSVSettingsFragment frag = new MSVSettingsFragment();
						// When set up for it, closing the tutorial reopens the settings popup.
						MSVBaseActivity.createPopupFragment(frag, true, true);
					}
					else
					{
						super.onCloseAction();
					}
				}
				else
				{
					getActivity().finish();
				}
			}
		}		
	}
	
	public void setIsShownFromSettings(boolean isIncludeAgePage, boolean activateSettingsOnExit){
		
		this.isIncludeAgePage = isIncludeAgePage;
		isActivateSettingsOnExit = activateSettingsOnExit;
	}
	
	public boolean isActivateSettingsOnExit() { return (isActivateSettingsOnExit); }
	public boolean isIncludeAgePage() { return (isIncludeAgePage); }
	
	/**
	 * Resets only the saved page index. lastWebPage is left as it is.
	 */
	public void close() {
		
		lastPage = 0;
	}
	
	@Override
	public void onSwitched(View view, int position) {
	
		lastPage = position;
	}
	
	/**
	 * Requires onStart to have run, because back, webview, viewFlow and spinner are used directly.
	 * The address is saved so a later instance can reopen it.
	 */
	public void showUrl(String address){
		
		lastWebPage = address;
		
		back.setVisibility(View.VISIBLE);
		webview.setVisibility(View.VISIBLE);
		viewFlow.setVisibility(View.GONE);
		
		spinner.setVisibility(View.VISIBLE);
		shouldLoadUrl = true;
		webview.loadUrl(address);
	}
}
