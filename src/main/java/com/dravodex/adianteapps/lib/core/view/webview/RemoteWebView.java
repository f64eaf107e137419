/*
 * Shows remote web pages in the inherited web view and replaces a failed load with a themed error
 * page built locally. The inner view subclass and the client share the lastLoadWasError flag:
 * loadError sets it, the finish of a real page clears it, and while it is set back navigation
 * skips two history entries. The client keeps plain http(s) links in the view and hands other
 * schemes and Play Store app-detail links to the listener. On a certificate error it asks the
 * user, and it stores accepted certificates in shared preferences. Downloads and page events go to
 * the listener.
 */
package com.dravodex.adianteapps.lib.core.view.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.SharedPreferencesHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoteWebView extends Html5WebView {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constants

    private static final String RemoteWebView_COLORSET_PATH = "colorset";

    /**
     * Written as the error page's title. onPageFinished compares the view's title with it, so any
     * remote page with exactly this title would also count as the error page.
     */
    private static final String RemoteWebView_ERROR_PAGE_TITLE = "ERROR_TITLE";

    /**
     * Shared-preferences key for the list of accepted certificate strings; the list outlives this
     * view.
     */
    private static final String RemoteWebView_ACCEPTED_CERTIFICATES_SHARED_PREFERENCES_KEY =
            "remote_web_view.accepted_certificates";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interfaces

    public interface RemoteWebViewListener {

        /**
         * Called when a load begins, except a load of the recorded failing URL.
         */
        public void onPageUpdateStarted();

        /**
         * Gets the page title, or an empty string when the error page has finished loading.
         */
        public void onPageLoaded(String title);

        /**
         * Called after the error page is requested for a load error, an auth request, or a
         * cancelled certificate error.
         */
        public void onPageError();

        public void mustOpenUrl(String url);

        /**
         * Gets the WebView's download arguments unchanged.
         */
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes

    private class RemoteInnerWebView extends Html5CustomWebView {

        public RemoteInnerWebView(Context context) {

            super(context);
        }

        /**
         * After an error load, back skips two history entries instead of one. Back from the error
         * page then passes over one more entry as well; canGoBack and goBack must use the same
         * step or the button state and the action would disagree.
         */
        @Override
        public boolean canGoBack() {

            boolean result;

            if (lastLoadWasError) {

                result = canGoBackOrForward(-2);
            }
            else {

                result = canGoBackOrForward(-1);
            }

            return result;
        }

        @Override
        public void goBack() {

            if (lastLoadWasError) {

                goBackOrForward(-2);
            }
            else {

                goBackOrForward(-1);
            }
        }

        /**
         * Saves the flag with the history so that restoreState can bring the error page back.
         */
        @Override
        public WebBackForwardList saveState(Bundle outState) {

            WebBackForwardList result = super.saveState(outState);

            outState.putBoolean("last_load_was_error", lastLoadWasError);

            return result;
        }

        @SuppressLint("InlinedApi")
        @Override
        public WebBackForwardList restoreState(Bundle inState) {

            // A missing key reads as false. When it is true, loadError builds the error page again
            // and sets the flag again.
            WebBackForwardList result = super.restoreState(inState);

            lastLoadWasError = inState.getBoolean("last_load_was_error");

            if (lastLoadWasError) {

                loadError();
            }

            return result;
        }
    }

    /**
     * WebViewClient that keeps http(s) navigation inside this view, reports page events to the
     * listener and shows the error page when loading fails.
     */
    private class EmbeddedWebViewClient extends WebViewClient {

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Constants

        private static final boolean _debug = false;


        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Attributes

        private String failingUrl = null;
        /**
         * Set by an auth request and reset at each page start, so the finish of a page that asked
         * for credentials is not reported as a load.
         */
        private boolean receivedAuthRequest = false;


        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Interface implementation

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false lets the WebView load the URL itself. An http(s) URL stays in the
            // view unless its host is exactly play.google.com and its path is exactly
            // /store/apps/details; the query, such as an app id, is not checked. Non-http schemes
            // always go to the listener.
            boolean result = false;

            if (url != null) {

                // Lowercased and trimmed only for the scheme test; the original string is parsed
                // and forwarded.
                String lowerCaseUrl = url.toLowerCase().trim();

                if (lowerCaseUrl.startsWith("http:") || lowerCaseUrl.startsWith("https:")) {

                    URL urlObj = null;

                    try {

                        // A malformed http(s) URL returns false, so the WebView tries to load it
                        // itself.
                        urlObj = new URL(url);
                    }
                    catch (MalformedURLException e) {

                        //ignore
                        return result; //early return
                    }

                    if (!"play.google.com".equals(urlObj.getHost()) || !"/store/apps/details".equals(urlObj.getPath())) {

                        return result; //early return
                    }
                }

                remoteWebViewListener.mustOpenUrl(url);

                result = true;
            }


            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            // Reset here so that an auth request on an earlier page does not hide the finish of
            // this one.
            receivedAuthRequest = false;

            // Detect loading of non-error page vs. loading error-page again
            if (failingUrl == null || !failingUrl.equals(url)) {

                remoteWebViewListener.onPageUpdateStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            // If loading non-error page
            if (
                // Don't report page loading if it's the error page being loaded
                !(failingUrl != null && failingUrl.equals(url)) &&
                // If received auth request, than the page load didn't really happened
                !receivedAuthRequest
            ) {

                // Cleared before the title check, which sets it again if this finish is the error
                // page.
                lastLoadWasError = false;

                // Detect loading error page
                if (RemoteWebView_ERROR_PAGE_TITLE.equals(view.getTitle())) {

                    lastLoadWasError = true;

                    remoteWebViewListener.onPageLoaded("");
                }
                else {

                    remoteWebViewListener.onPageLoaded(view.getTitle());
                }
            }
            // The error page is shown: a later load of the failing URL is a page again
            else if (failingUrl != null && failingUrl.equals(url)) {

                failingUrl = null;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // The parameter shadows the field, hence the this prefix below. The URL is recorded
            // before loadError so that the start and finish callbacks for it are not reported as a
            // new page.
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Configure failing URL to load non-error pages, but not load the error page again
            this.failingUrl = failingUrl;

            // Load error HTML contents
            loadError();

            // The listener hears of the error only after the error page load has been requested.
            remoteWebViewListener.onPageError();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                String host, String realm) {

            // The base WebViewClient cancels the request, because credentials are not supported.
            // The flag stops the later finish from being reported as a page load.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);

            android.widget.Toast.makeText(getContext(), R.string.mod_remote_web_webview_authentication_not_supported,
                    android.widget.Toast.LENGTH_SHORT).show();
            receivedAuthRequest = true;
            loadError();
            remoteWebViewListener.onPageError();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                final SslError error) {

            // With no certificate there is nothing to compare or store, so the load is cancelled
            // without asking.
            if (error.getCertificate() == null) {

                cancelOnSslError(handler);
            }
            else if (isSslCertificateAlreadyAccepted(error.getCertificate(), error.getUrl()))
            {

                // A certificate accepted before for the same host goes ahead without a dialog.
                proceedOnSslError(handler);
            }
            else {

                // Continue stores the certificate and proceeds; the cancel button and dismissing
                // the dialog both cancel. Each path settles the handler through one call.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle(getContext().getString(R.string.remote_webview_ssl_error_title));
                alertDialog.setMessage(getContext().getString(R.string.remote_webview_ssl_error_message));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getContext().getString(R.string.remote_webview_ssl_error_continue),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                acceptSslCertificate(error.getCertificate(), error.getUrl());

                                proceedOnSslError(handler);
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getContext().getString(R.string.remote_webview_ssl_error_cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                cancelOnSslError(handler);
                            }
                        });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {

                        cancelOnSslError(handler);
                    }
                });
                alertDialog.show();
            }

        }

        // An acceptance holds for the page's host and the whole certificate (its key included), as saveState keeps it
        private String convertSslCertificateToString(SslCertificate sslCertificate, String url) {

            // Matching is an exact string comparison, so a renewed certificate or a different host
            // brings the dialog up again. A URL without a host gives "Host:null".
            return "Host:" + Uri.parse(url).getHost() + "\n" + sslCertificate.toString() + "Valid since:" +
                    sslCertificate.getValidNotBeforeDate().toString() + "\nValid until:" +
                    sslCertificate.getValidNotAfterDate().toString() + "\nCertificate:" +
                    Arrays.toString(SslCertificate.saveState(sslCertificate).getByteArray("x509-certificate"));
        }

        private boolean isSslCertificateAlreadyAccepted(SslCertificate sslCertificate, String url) {

            boolean result = false;

            // A null list means nothing has been stored yet, so nothing counts as accepted.
            List<String> acceptedCertificateList = SharedPreferencesHelper.getStringArray(RemoteWebView_ACCEPTED_CERTIFICATES_SHARED_PREFERENCES_KEY, null);

            if (acceptedCertificateList == null) {

                result = false;
            }
            else {

                result = acceptedCertificateList.contains(convertSslCertificateToString(sslCertificate, url));
            }

            return result;
        }

        private void acceptSslCertificate(SslCertificate sslCertificate, String url) {

            // Reads the list, appends without checking for duplicates, and writes the whole list
            // back.
            List<String> acceptedCertificateList = SharedPreferencesHelper.getStringArray(RemoteWebView_ACCEPTED_CERTIFICATES_SHARED_PREFERENCES_KEY, null);

            if (acceptedCertificateList == null) {

                acceptedCertificateList = new ArrayList<String>();
            }

            acceptedCertificateList.add(convertSslCertificateToString(sslCertificate, url));

            SharedPreferencesHelper.putStringArray(RemoteWebView_ACCEPTED_CERTIFICATES_SHARED_PREFERENCES_KEY, acceptedCertificateList);
        }

        /**
         * Same order as onReceivedError: cancel the load, request the error page, then tell the
         * listener.
         */
        private void cancelOnSslError(SslErrorHandler handler) {

            handler.cancel();

            loadError();

            remoteWebViewListener.onPageError();
        }

        private void proceedOnSslError(SslErrorHandler handler) {

            handler.proceed();
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Attributes

    private RemoteWebViewListener remoteWebViewListener;

    /**
     * Shared by RemoteInnerWebView and the client. loadError sets it and the finish of a real page
     * clears it; it is saved and restored with the view state.
     */
    public boolean lastLoadWasError = false;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor

    @SuppressLint("InlinedApi")
    public RemoteWebView(Context context, Html5WebViewListener _html5WebViewListener, ViewGroup _fullScreenContainerView,
                         RemoteWebViewListener _remoteWebViewListener) {

        // The Html5 listener goes to the parent; the remote listener is required because the
        // client and the download callback call it without null checks.
        super(context, _html5WebViewListener, _fullScreenContainerView);

        if (_remoteWebViewListener == null) {

            throw new RuntimeException("_remoteWebViewListener CANNOT be null");
        }

        remoteWebViewListener = _remoteWebViewListener;

        // Runs after the listener field is set, because the client and the download listener it
        // installs use that field.
        configureWebView();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    private void configureWebView() {

        // Replaces the client so navigation, errors, auth and certificate events go through
        // EmbeddedWebViewClient.
        webView.setWebViewClient(new EmbeddedWebViewClient());

        webView.setDownloadListener(
        new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {

                remoteWebViewListener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }

        });
    }

    public void loadUrl(String url) {

        // A null URL is ignored.
        if (url != null) {

            String urlToOpen = url;

            // Detect PDFs, and use Google Viewer to open them
            if (urlToOpen.toLowerCase().endsWith("pdf")) {

                urlToOpen = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(urlToOpen);
            }

            webView.loadUrl(urlToOpen);
        }
    }

    /**
     * Builds a themed error page with a fixed title marker and a viewport that disables zoom, then
     * sets the flag right after requesting the load. Unlike LocalWebView, it formats without an
     * explicit locale.
     */
    private void loadError() {

        String titleColor = com.dravodex.adianteapps.lib.core.helper.ColorHelper.to6HexString(
                DynamicTheme.getColor(RemoteWebView_COLORSET_PATH, ".title.normal_color", Color.BLACK));
        String titleFontFamily = DynamicTheme.getFontFamily(RemoteWebView_COLORSET_PATH, ".title.font", "Helvetica");

        String textColor = com.dravodex.adianteapps.lib.core.helper.ColorHelper.to6HexString(
                DynamicTheme.getColor(RemoteWebView_COLORSET_PATH, ".text.normal_color", Color.GRAY));
        String textFontFamily = DynamicTheme.getFontFamily(RemoteWebView_COLORSET_PATH, ".text.font", "Helvetica");

        String meta = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />";

        String css_content = String.format("body {color:#%s; font-family:%s; text-align:center;} h1 {color:#%s; font-family:%s;}",
                textColor, textFontFamily, titleColor, titleFontFamily);

        String css = String.format("<style type='text/css'>%s</style>", css_content);

        // The title and message text come from Configuration strings and are inserted without
        // escaping.
        String errorTitleH1 = String.format("<h1>%s</h1>", Configuration.getString(R.string.mod_remote_web_error_title));

        String errorMessageDiv = String.format("<div>%s</div>", Configuration.getString(R.string.mod_remote_web_error_message));

        String completeContents = String.format("<html><head><title>%s</title>%s %s</head><body>%s %s</body></html>",
                RemoteWebView_ERROR_PAGE_TITLE, meta, css, errorTitleH1, errorMessageDiv);

        // Loaded with the same localhost base URL that LocalWebView uses by default.
        webView.loadDataWithBaseURL("http://localhost", completeContents, "text/html", "UTF-8", null);

        lastLoadWasError = true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Service methods

    @Override
    protected Html5CustomWebView buildInnerWebView() {

        // Supplies RemoteInnerWebView as the inner view; that subclass holds the back-navigation
        // and state overrides.
        return new RemoteInnerWebView(getContext());
    }

}
