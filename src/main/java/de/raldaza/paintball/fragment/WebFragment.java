/*
 * Shows one URL in a WebView. The URL must be set with setURL before onActivityCreated runs.
 * onCreateView builds the WebView with JavaScript on and installs the inner client.
 * onActivityCreated then scales the default font and loads the URL with an Accept-Language header.
 * The client takes every link the page opens: mailto links become an email intent and all other
 * links an ACTION_VIEW intent, so the WebView never follows a link itself. It also shows the
 * loading view while a page loads.
 */
package de.raldaza.paintball.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.raldaza.paintball.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The fragment shows a HTML page in a web-view
 */
public class WebFragment extends Fragment {
	private static final String TAG = "paintw";

	/**
	 * Set by setURL and read once in onActivityCreated; onPageFinished overwrites it with the URL
	 * that actually finished loading.
	 */
	private String mUrl;
	private WebView mWebView;
	/**
	 * Loading indicator, made visible in onPageStarted and hidden again on finish or error.
	 */
	private View mLoading;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "load url " + mUrl);
		
		// mWebView is assigned in onCreateView, which the fragment lifecycle runs before this
		// method, so it is set here.
		WebSettings settings = mWebView.getSettings();
		
		int t = settings.getDefaultFontSize();
		Log.i(TAG, "size " + t);
		
		int p = getResources().getInteger(R.integer.text_size_web_mult);
		Log.i(TAG, "size " + p);
		
		// The resource multiplier is in tenths, e.g. default 16 and multiplier 15 gives 16 * 15 /
		// 10 = 24; integer division truncates, so 13 * 15 / 10 = 19.
		settings.setDefaultFontSize(t * p / 10);
		
		Map<String, String> tmp = new HashMap<String, String>();
		tmp.put("Accept-Language", getResources().getString(
				R.string.info_accept_language));
		mWebView.setBackgroundColor(Color.BLACK);
		mWebView.loadUrl(mUrl, tmp);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.webfragment, null);
		Log.i(TAG, "onCreate web");
		mWebView = (WebView) v.findViewById(R.id.wv_web);
		// Without this client, link clicks and page start, finish and error events would not reach
		// the handlers below.
		mWebView.setWebViewClient(new WebViewClientImpl());
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		mLoading = v.findViewById(R.id.loading_icon2);
		return v;
	}

	public void setURL(String url) {
		mUrl = url;
	}

	private class WebViewClientImpl extends WebViewClient {
		/**
		 * Builds a SEND intent of type message/rfc822; the CC extra is null when the mailto link
		 * has no cc.
		 */
		public Intent newEmailIntent(Context context, String address,
				String subject, String body, String cc) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
			intent.setType("message/rfc822");
			return intent;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "shouldOverwrite" + url);
			// MailTo.parse splits the link into recipient, subject, body and cc for the email
			// intent.
			if (url.startsWith("mailto:")) {
				MailTo mt = MailTo.parse(url);
				Intent i = newEmailIntent(getActivity().getApplicationContext(),
						mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(),
							"Keine Anwendung gefunden.", Toast.LENGTH_LONG)
							.show();
				}

				view.reload();
				return true;
			} else {
				// Any other link, ordinary web pages included, is handed to another app; returning
				// true below stops the WebView from loading it.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(),
							"Keine Anwendung gefunden.", Toast.LENGTH_LONG)
							.show();
				}
				return true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "finished load url " + url);
			// Keeps mUrl in step with the page actually shown, including redirects.
			mUrl = url;
			mLoading.setVisibility(View.INVISIBLE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(TAG, "start load url " + url);
			mLoading.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
			Log.i(TAG, "start load url finished " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.i(TAG, "finished with error " + errorCode + ", " + failingUrl);
			// Hides the indicator so it does not stay visible after a failed load.
			mLoading.setVisibility(View.INVISIBLE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
