/*
 * Popup that shows a single URL in a JavaScript-enabled web view. setUrl and setZoomable must be
 * called before onStart. onStart applies the zoom setting, installs a client that keeps the
 * initial load and a few URL forms inside the view while sending other links to an external
 * browser, and then loads the URL. onDestroy detaches the listeners and destroys the web view.
 */
package com.calranor.mobilerio.popups;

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
	private WebView webview;
	private String url;
	private ProgressBar spinner;
	private boolean shouldLoadUrl;
	/**
	 * Zoom stays on unless setZoomable(false) is called before onStart.
	 */
	private boolean zoom = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_webview, container, false);
		return v;
	}

	@Override
	public void onDestroy()
	{
		if (webview != null)
		{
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

	public void setZoomable(boolean zoom)
	{
		this.zoom = zoom;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		spinner = (ProgressBar) getView().findViewById(R.id.progressBar1);
		webview = (WebView) getView().findViewById(R.id.webView1);
		webview.getSettings().setSupportZoom(zoom);
		webview.getSettings().setBuiltInZoomControls(zoom);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean processed = false;
				// The initial load, privacy-policy URLs and ticket-creation URLs with an email
				// query stay in the view. The flag clears on the first override or when a page
				// finishes.
				if (shouldLoadUrl || (url.endsWith("PrivacyPolicy")||(url.contains("/createTicket?email="))))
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

		shouldLoadUrl = true;
		webview.loadUrl(url);
	}

}
