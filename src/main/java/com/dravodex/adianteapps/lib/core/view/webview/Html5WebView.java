package com.dravodex.adianteapps.lib.core.view.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * View holding a WebView (JavaScript enabled) that fills it. HTML5 full-screen video is moved
 * into the given full-screen container while it plays full screen, and back afterwards.
 */
public class Html5WebView extends FrameLayout {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interfaces

    public interface Html5WebViewListener {

        public void onFullScreenStarted();

        public void onFullScreenEnded();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes

    public static class Html5CustomWebView extends WebView {

        public Html5CustomWebView(Context context) {

            super(context);
        }
    }

    /**
     * WebChromeClient that shows the page's full-screen view in the full-screen container.
     */
    private class Html5WebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            if (customView != null || fullScreenContainerView == null) {

                callback.onCustomViewHidden();

                return; //early return
            }

            customView = view;
            customViewCallback = callback;

            fullScreenContainerView.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullScreenContainerView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            if (html5WebViewListener != null) {

                html5WebViewListener.onFullScreenStarted();
            }
        }

        @Override
        public void onHideCustomView() {

            if (customView == null) {

                return; //early return
            }

            fullScreenContainerView.removeView(customView);
            fullScreenContainerView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;

            if (html5WebViewListener != null) {

                html5WebViewListener.onFullScreenEnded();
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Attributes

    protected WebView webView;

    private Html5WebViewListener html5WebViewListener;

    private ViewGroup fullScreenContainerView;

    private View customView = null;

    private WebChromeClient.CustomViewCallback customViewCallback = null;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor

    public Html5WebView(Context context, Html5WebViewListener _html5WebViewListener, ViewGroup _fullScreenContainerView) {

        super(context);

        html5WebViewListener = _html5WebViewListener;
        fullScreenContainerView = _fullScreenContainerView;

        webView = buildInnerWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new Html5WebChromeClient());

        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    /**
     * The inner WebView, for back navigation and state saving by the screen showing this view.
     */
    public WebView getWebView() {

        return webView;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Service methods

    /**
     * Builds the inner WebView. Called while this view is being constructed.
     */
    protected Html5CustomWebView buildInnerWebView() {

        return new Html5CustomWebView(getContext());
    }

}
