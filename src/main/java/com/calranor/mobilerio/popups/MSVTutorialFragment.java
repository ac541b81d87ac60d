/*
 * Tutorial popup that pages through adapter-supplied views with a circle indicator, and can swap
 * them for an embedded web view showing a URL. The static lastPage and lastWebPage outlive each
 * instance: onStart restores the page and reopens the stored URL. onSwitched, showUrl, the back
 * button, close and onStop update those statics. onCancelAction steps backwards from the web view
 * to the pages, then leftward through the pages, and finally either reopens settings or finishes
 * the activity. onDestroy detaches the listeners and drops the view references.
 */
package com.calranor.mobilerio.popups;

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

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.MSVHomeFragment;
import com.calranor.mobilerio.customviews.MSVTintableImageButton;
import com.calranor.mobilerio.customviews.MSVTutorialAdapter;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.utility.MSVFlurryManager;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class MSVTutorialFragment extends MSVPopupFragment implements ViewFlow.ViewSwitchListener
{
	private ViewFlow viewFlow;
	private CircleFlowIndicator flowIndicator;
	private MSVTutorialAdapter adapter = null;
	/**
	 * Must be set before onStart; it is handed to the adapter and decides both onCancelAction's
	 * final step and the reset in onStop.
	 */
	private boolean isShownFromSettings;
	private WebView webview;
	private ProgressBar spinner;
	private MSVTintableImageButton back;
	/**
	 * True from showUrl's load until the first URL override or page finish, so that load stays in
	 * the web view while later link taps go to an external browser.
	 */
	private boolean shouldLoadUrl;

	/**
	 * Static, so the position and open URL carry over to the next tutorial instance in the same
	 * process.
	 */
	private static int lastPage = 0;
	private static String lastWebPage = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
		return v;
	}

	@Override
	public void onDestroy()
	{
		flowIndicator = null;

		if (viewFlow != null)
		{
			viewFlow.killScroll();
			viewFlow.setVisibility(View.GONE);
			viewFlow.setOnViewSwitchListener(null);
			viewFlow.setAdapter(null);
			viewFlow = null;
		}
		if (adapter != null)
		{
			adapter.destroy();
			adapter = null;
		}

		if (webview != null)
		{
			webview.setWebViewClient(null);
			webview.setPictureListener(null);
			webview.stopLoading();
			webview = null;
		}

		spinner = null;

		if (back != null)
		{
			back.setOnClickListener(null);
			back = null;
		}

		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The cast throws ClassCastException if the current fragment is not a home fragment.
		MSVHomeFragment homeFragment = (MSVHomeFragment) MSVBaseActivity.getCurrentFragment();

		adapter = new MSVTutorialAdapter();
		adapter.setHomeFragment(homeFragment);
		adapter.setShownFromSettings(isShownFromSettings);

		flowIndicator = (CircleFlowIndicator) getView().findViewById(R.id.tutorial_circleflow);
		viewFlow = (ViewFlow) getView().findViewById(R.id.tutorial_viewflow);
		viewFlow.setAdapter(adapter);
		viewFlow.setFlowIndicator(flowIndicator);
		viewFlow.setOnViewSwitchListener(this);
		// Reopens on the page the user last switched to.
		viewFlow.setSelection(lastPage);
		flowIndicator.setFillColor(0xFFCD4673);
		flowIndicator.setStrokeColor(0xFFD092A7);

		spinner = (ProgressBar) getView().findViewById(R.id.tutorial_spinner);

		webview = (WebView) getView().findViewById(R.id.tutorial_webview);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean processed = false;
				if (shouldLoadUrl || url.endsWith("PrivacyPolicy"))
				{
					shouldLoadUrl = false;
				}
				else
				// this is a link clicked in the page
				{
					if (Uri.parse(url).getScheme() == null)
						url = "http://" + url;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
					processed = true;
				}
				return processed;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				shouldLoadUrl = false;
				// Both this and the picture listener hide the spinner, whichever fires first.
				spinner.setVisibility(View.GONE);
			}
		});
		webview.setPictureListener(new WebView.PictureListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onNewPicture(WebView view, Picture picture)
			{
				spinner.setVisibility(View.GONE);
			}
		});

		back = (MSVTintableImageButton) getView().findViewById(R.id.tutorial_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Blanking the page stops stale content from showing on the next showUrl. Clearing
				// lastWebPage keeps onStart from reopening it.
				webview.loadUrl("about:blank");

				back.setVisibility(View.GONE);
				webview.setVisibility(View.GONE);
				viewFlow.setVisibility(View.VISIBLE);
				flowIndicator.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);
				lastWebPage = "";
			}
		});

		// Reopens the web page that was showing when the previous instance stopped.
		if (lastWebPage.length() > 0)
			showUrl(lastWebPage);

		MSVFlurryManager.getInstance().screenShown("Tutorial");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// State is reset only when opened from settings and the player has a nonempty unique id;
		// otherwise the next instance resumes where this one stopped.
		if (MSVPlayerState.getInstance().getUniqueId().length() > 0 && isShownFromSettings)
		{
			lastPage = 0;
			lastWebPage = "";
		}
	}

	@Override
	public void onCancelAction()
	{
		// A visible back button means the web view is showing, so cancel returns to the pages
		// first.
		if (back.getVisibility() == View.VISIBLE)
		{
			back.performClick();
		}
		else
		{
			if (viewFlow.scrollLeft(15) == false)
			{
				// The user has reached the beginning of the list
				if (isShownFromSettings == true)
				{
					// Close and reopen settings menu
					super.onCloseAction();
					MSVSettingsFragment frag = new MSVSettingsFragment();
					frag.setHomeFragment((MSVHomeFragment) MSVBaseActivity.getCurrentFragment());
					MSVBaseActivity.createPopupFragment(frag, true, true);
				}
				else
				{
					MSVBaseActivity.getActivity().finish();
				}
			}
		}
	}

	public void setIsShownFromSettings(boolean isFromSettings)
	{
		isShownFromSettings = isFromSettings;
	}

	public boolean isShownFromSettings()
	{
		return isShownFromSettings;
	}

	/**
	 * Resets only the page; any stored web page is kept.
	 */
	public void close()
	{
		lastPage = 0;
	}

	@Override
	public void onSwitched(View view, int position)
	{
		lastPage = position;
	}

	/**
	 * Relies on onStart having run, since back, webview, viewFlow, flowIndicator and spinner are
	 * all assigned there.
	 */
	public void showUrl(String url)
	{
		lastWebPage = url;

		back.setVisibility(View.VISIBLE);

		webview.setVisibility(View.VISIBLE);
		viewFlow.setVisibility(View.GONE);
		flowIndicator.setVisibility(View.GONE);

		spinner.setVisibility(View.VISIBLE);

		shouldLoadUrl = true;
		webview.loadUrl(url);

	}
}
