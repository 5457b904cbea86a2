/*
 * Shows a web page named in the launching intent's extras in a full-screen web view with a
 * centered progress spinner. onCreate builds the layout, sets page and download handling, reads
 * taskId, cacheMode, the exit-confirmation extras and url, then loads the url only if it is http
 * or https. It registers closeReceiver for the intent's action, or close_webview when there is
 * none, so that a broadcast can close the page. A missing intent, missing extras or a rejected url
 * finishes the activity. Back walks the web history first, then may require a second press within
 * 3 seconds.
 */
package com.altetix.sdk.push.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.altetix.sdk.push.ui.view.WebView_Gs;

import unnamed.NetworkTypeUtil;

public class SmartPushActivity extends Activity {
	/**
	 * Assigned in createContentView, which onCreate must call before any settings or listeners are
	 * set on these views.
	 */
	WebView_Gs webView;
	ProgressBar progressBar;

	/**
	 * Builds the content layout: a web view with a centered progress bar.
	 * 
	 * @return The top view of the content layout
	 */
	protected View createContentView() {
		RelativeLayout view = new RelativeLayout(this);
		webView = new WebView_Gs(this);
		progressBar = new ProgressBar(this);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		progressBar.setPadding(10, 0, 10, 0);
		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		view.addView(webView);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarParams);
		view.addView(progressBar);
		return view;
	}

	/**
	 * Confirmation is used only when this flag is set and exitConfirmText is non-empty.
	 */
	private boolean exitConfirmEnabled = false;
	private String exitConfirmText;
	private int cacheMode;
	/**
	 * Broadcast action that closes this activity; set only after a valid url was loaded.
	 */
	private String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createContentView());
		// Network images stay blocked until progress reaches 100, so text loads first; the chrome
		// client unblocks them.
		webView.getSettings().setBlockNetworkImage(true);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress != 100) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					webView.getSettings().setBlockNetworkImage(false);
					progressBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Toast.makeText(SmartPushActivity.this, message,
						Toast.LENGTH_SHORT).show();
				// Confirming at once lets the page script continue after the toast.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				// Left to the web view, which shows its own dialog and answers the page.
				return false;
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				// Gives the download url to whatever app handles ACTION_VIEW, then acts as a back
				// press, which may go back in history rather than leave.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				webView.getContext().startActivity(intent);
				SmartPushActivity.this.onBackPressed();
			}
		});
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// An intent without extras cannot name a url, so the activity closes.
			if (bundle == null) {
				this.finish();
				return;
			}
			webView.setTaskId(bundle.getString("taskId"));
			// -3 and -2 are values of this activity chosen by network type. Any other value goes
			// straight to setCacheMode.
			cacheMode = bundle.getInt("cacheMode", WebSettings.LOAD_DEFAULT);
			switch (cacheMode) {
			// With -3 the cache is preferred only when offline; with -2 the network is used by
			// default only on Wi-Fi. For example, on mobile data -3 gives LOAD_DEFAULT while -2
			// gives LOAD_CACHE_ELSE_NETWORK.
			case -3:// 无网络模式下使用CACHE
				String netType = NetworkTypeUtil.getNetworkType(this);
				if ("NONE".equals(netType)) {
					webView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
				} else {
					webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				}
				break;
			case -2:// 智能判断，非wifi下优先使用缓存
				String netTypeWiFi = NetworkTypeUtil.getNetworkType(this);
				if ("WIFI".equals(netTypeWiFi)) {
					webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				} else {
					webView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
				}
				break;
			default:
				webView.getSettings().setCacheMode(cacheMode);
				break;
			}
			exitConfirmEnabled = bundle.getBoolean("exitConfirm", false);
			// The key is spelled exitCOnfirmText, and senders must use this exact spelling.
			exitConfirmText = bundle.getString("exitCOnfirmText");
			String url = bundle.getString("url");
			// An empty or non-http(s) url finishes without registering closeReceiver; onDestroy's
			// unregister then throws and is ignored.
			if (!TextUtils.isEmpty(url) && isWebUrl(url)) {
				currentUrl = url;
				webView.loadUrl(currentUrl);
				action = intent.getAction();
				if (TextUtils.isEmpty(action)) {
					action = "close_webview";
				}

				try {
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(action);
					this.registerReceiver(closeReceiver, intentFilter);
				} catch (Exception e) {
				}
			} else {
				this.finish();
			}
		} else {
			this.finish();
		}
	}

	String currentUrl;

	/**
	 * Compares the scheme ignoring case; a url without a scheme yields null and is rejected.
	 */
	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (paused) {
			paused = true;
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}
		try {
			// Throws IllegalArgumentException when the receiver was never registered, which the
			// catch ignores.
			this.unregisterReceiver(closeReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	boolean paused;

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else if (exitConfirmEnabled && !TextUtils.isEmpty(exitConfirmText)) {
			boolean confirmExit = confirmExit(exitConfirmText);
			if (confirmExit) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The first press shows the text, records the time and returns false; a press less than 3000
	 * ms later returns true. With presses at 0 and 4000 ms, the second one shows the text again
	 * and restarts the window, so a third press at 5000 ms exits.
	 */
	private boolean confirmExit(String exitConfirmText) {
		if (backPressedOnce
				&& (System.currentTimeMillis() - lastBackPressTime) < 3000) {
			return true;
		}
		Toast.makeText(this, exitConfirmText, Toast.LENGTH_SHORT).show();
		backPressedOnce = true;
		lastBackPressTime = System.currentTimeMillis();
		return false;
	}

	private long lastBackPressTime;
	private boolean backPressedOnce;

	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes only for the action recorded in onCreate.
			if (intent.getAction().equals(action)) {
				SmartPushActivity.this.finish();
			}
		}
	};
}
