/*
 * Shows a web page inside a popup fragment, with JavaScript on and zoom controls optional. The
 * caller sets the address with setUrl, and optionally zoom with setZoomable, before onStart runs;
 * onStart then finds the inflated views, configures them and starts the load. A custom client
 * keeps the first load and a fixed set of policy, terms and support pages in the view, and sends
 * every other link to an external browser. onDestroy detaches the callbacks and destroys the web
 * view.
 */
package com.calranor.dance.JustDance.popups;

import android.annotation.SuppressLint;
import android.content.Intent;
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

@SuppressLint("SetJavaScriptEnabled")
public class MSVWebViewFragment extends MSVPopupFragment
{
	/**
	 * True only from the load started in onStart until the next navigation callback or page
	 * finish, so that first load is never sent out.
	 */
	private boolean shouldLoadUrl;
	private String url;
	private boolean zoom = true;
	private WebView webview;
	private ProgressBar spinner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.fragment_webview, container,
			false);
	}
	
	@Override
	public void onDestroy()
	{
		if (webview != null)
		{
			// Callbacks are detached before destroying, since they use spinner, which is nulled
			// below.
			webview.setWebViewClient(null);
			webview.setPictureListener(null);
			webview.stopLoading();
			webview.destroy();
			webview = null;
		}
		spinner = null;
		super.onDestroy();
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setZoomable(boolean zoomable)
	{
		zoom = zoomable;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		// Retrieve the web view
		spinner = (ProgressBar) getView().findViewById(R.id.progressBar1);
		webview = (WebView) getView().findViewById(R.id.webView1);
		// Zoom is read here, so setZoomable only takes effect if called before onStart.
		webview.getSettings().setSupportZoom(zoom);
		webview.getSettings().setBuiltInZoomControls(zoom);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			// The initial load and the policy, terms, EULA and support ticket pages stay in the web view;
			// any other link is opened in an external browser
			{
				boolean res = false;
				if (!shouldLoadUrl && !url.endsWith("PrivacyPolicy") && !url.contains("/createTicket?email=") && !url.contains("/termsofuse") && !url.contains("/privacypolicy") && !url.contains("/eula"))
				{
					String urlToOpen = (Uri.parse(url).getScheme() != null) ? url : "http://" + url;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
					startActivity(browserIntent);
					res = true;
				}
				// Cleared on every call, so only the first navigation bypasses the check.
				shouldLoadUrl = false;
				return res;
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				shouldLoadUrl = false;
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
		// Set before loadUrl so the initial navigation stays in the web view.
		shouldLoadUrl = true;
		webview.loadUrl(url);
	}
}
