package com.dravodex.adianteapps.lib.remote_web.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.view.webview.Html5WebView;
import com.dravodex.adianteapps.lib.core.view.webview.RemoteWebView;

/**
 * Start screen of a "remote_web" module: the module's url in a RemoteWebView. Applink links
 * navigate between modules, other links and downloads go to external apps.
 */
public class RemoteWebStartActivity extends AppModuleStartBaseActivity implements RemoteWebView.RemoteWebViewListener, Html5WebView.Html5WebViewListener {

	private RemoteWebView remoteWebView;

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// HTML5 full-screen video is shown in this container, over the whole screen
		FrameLayout fullScreenContainer = new FrameLayout(this);
		fullScreenContainer.setVisibility(View.GONE);
		addContentView(fullScreenContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		remoteWebView = new RemoteWebView(this, this, fullScreenContainer, this);
		appModuleBaseActivityMainContainer.addView(remoteWebView);
		// A recreated screen gets back its pages (and error page); a new one loads the module's url
		boolean restored = (savedInstanceState != null) && (remoteWebView.getWebView().restoreState(savedInstanceState) != null);
		if ((appModule != null) && !restored) {
			remoteWebView.loadUrl(appModule.getUrl());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		remoteWebView.getWebView().saveState(outState);
	}

	@Override
	public void onBackPressed() {
		if (remoteWebView.getWebView().canGoBack()) {
			remoteWebView.getWebView().goBack();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPageUpdateStarted() {
	}

	@Override
	public void onPageLoaded(String title) {
		if (!StringHelper.isNullOrEmpty(title)) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public void onPageError() {
	}

	@Override
	public void mustOpenUrl(String url) {
		ActivityLauncherHelper.launchExternalOrInternalUrl(this, appCode, appModuleId, url);
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		ActivityLauncherHelper.launchUrlOnExternalApp(this, url);
	}

	@Override
	public void onFullScreenStarted() {
	}

	@Override
	public void onFullScreenEnded() {
	}

}
