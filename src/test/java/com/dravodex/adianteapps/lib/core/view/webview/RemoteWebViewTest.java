/*
 * Drives RemoteWebView through the WebViewClient and DownloadListener it installs on its WebView,
 * calling their callbacks by hand the way the platform would. Every listener call is recorded as a
 * short string in events, so each test can check both which calls happened and their order. The
 * tests cover which URLs are loaded and which are handed to the listener, the error page and back
 * navigation over it, the dialog for untrusted SSL certificates and how an acceptance is
 * remembered, and the refusal of HTTP login requests. Each test must call build() first, since it
 * creates the view and fetches the client.
 */
package com.dravodex.adianteapps.lib.core.view.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteWebViewTest {

    /**
     * Listener calls in arrival order, written as "started", "loaded <title>", "error", "open
     * <url>" or "download <url>"; it is never cleared, so it spans every build() in a test.
     */
    private final List<String> events = new ArrayList<String>();
    private RemoteWebView view;
    private WebView web;
    private WebViewClient client;

    private void build() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Configuration.setContext(activity.getApplicationContext());
        view = new RemoteWebView(activity, null, null, new RemoteWebView.RemoteWebViewListener() {
            public void onPageUpdateStarted() { events.add("started"); }
            public void onPageLoaded(String title) { events.add("loaded " + title); }
            public void onPageError() { events.add("error"); }
            public void mustOpenUrl(String url) { events.add("open " + url); }
            public void onDownloadStart(String url, String ua, String cd, String mime, long length) { events.add("download " + url); }
        });
        web = view.webView;
        // The client is read back from the shadow, so tests call the very instance the view
        // registered.
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Keeps the last decision taken on an SSL error: "proceed", "cancel", or null while a dialog
     * is still waiting for the user.
     */
    private static class Handler extends SslErrorHandler {
        String result;
        public void proceed() { result = "proceed"; }
        public void cancel() { result = "cancel"; }
    }

    @Test
    public void loadsPdfsThroughViewerAndHandsOnForeignLinks() {
        build();
        view.loadUrl("http://h/a.PDF");
        // A URL ending in .PDF, matched regardless of case, is sent to an online viewer with the
        // original URL percent-encoded as its url parameter; any other URL loads unchanged.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fh%2Fa.PDF", shadowOf(web).getLastLoadedUrl());
        view.loadUrl("http://h/page");
        assertEquals("http://h/page", shadowOf(web).getLastLoadedUrl());

        // False means the WebView loads the URL itself: http and https pages, including a store
        // search page, stay in place, while an app details store link and a tel: link return true
        // and go to mustOpenUrl.
        assertFalse(client.shouldOverrideUrlLoading(web, "HTTPS://h/x"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://play.google.com/store/search"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://play.google.com/store/apps/details?id=a"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        // Only the URL of a download is recorded here; the events list ends with the two handed-on
        // links followed by the download.
        shadowOf(web).getDownloadListener().onDownloadStart("http://h/f.zip", "ua", "", "application/zip", 3);
        assertEquals("[open http://play.google.com/store/apps/details?id=a, open tel:123, download http://h/f.zip]", events.toString());
    }

    @Test
    public void errorPageAndBackNavigationOverIt() {
        build();
        // Pretend there is history, so going back over the error page has somewhere to go.
        shadowOf(web).setCanGoBack(true);
        view.loadUrl("http://h/ok");
        // A failed load replaces the page with the built-in error page, titled ERROR_TITLE,
        // reports error and sets lastLoadWasError.
        client.onPageStarted(web, "http://h/fail", null);
        client.onReceivedError(web, -2, "unreachable", "http://h/fail");
        String data = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("<title>ERROR_TITLE</title>") && data.contains("Page not available"));
        assertTrue(view.lastLoadWasError);
        // The error page's own start and finish add no events, as the final events list shows.
        client.onPageStarted(web, "http://h/fail", null);
        client.onPageFinished(web, "http://h/fail");
        web.goBack();
        // The count is 2 after the test's single goBack, so going back over the error page takes
        // an extra step; after a real page, below, one call counts once.
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        client.onPageStarted(web, "http://h/ok", null);
        client.onPageFinished(web, "http://h/ok");
        // Finishing a real page clears the error flag.
        assertFalse(view.lastLoadWasError);
        web.goBack();
        assertEquals(3, shadowOf(web).getGoBackInvocations());

        // The failed page loads once the connection is back
        view.loadUrl("http://h/fail");
        // Reloading the failed URL now reports it as a normal start and load.
        client.onPageStarted(web, "http://h/fail", null);
        client.onPageFinished(web, "http://h/fail");
        assertEquals("[started, error, started, loaded http://h/ok, started, loaded http://h/fail]", events.toString());
    }

    @Test
    public void sslCertificateAcceptedOnceThenRemembered() {
        build();
        Date now = new Date();
        // An untrusted error whose certificate is built from names and dates only.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("me", "me", now, now));
        Handler handler = new Handler();
        // The first time, the view asks with a dialog; the positive button proceeds, and idling
        // the main looper lets the click's handling run.
        client.onReceivedSslError(web, handler, error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("proceed", handler.result);

        // A fresh view meeting the same certificate shows no dialog and proceeds at once, so the
        // acceptance outlives the view that stored it.
        ShadowAlertDialog.reset();
        build();
        handler = new Handler();
        client.onReceivedSslError(web, handler, error);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("proceed", handler.result);

        // A different certificate asks again; the negative button cancels, reports one error and
        // sets lastLoadWasError. The reused handler's result changes from proceed to cancel.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("you", "you", now, now)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", handler.result);
        assertEquals("[error]", events.toString());
        assertTrue(view.lastLoadWasError);
    }

    // Two self-signed certificates for CN=me with the same validity dates but their own keys
    private static final String CERTIFICATE =
            "MIIBbzCCARWgAwIBAgIUWh99IbvaBpZ2ZxkFE3bAYvj+CMUwCgYIKoZIzj0EAwIw" +
            "DTELMAkGA1UEAwwCbWUwHhcNMjYxMjE3MDI0MjAzWhcNMzYxMjE0MDI0MjAzWjAN" +
            "MQswCQYDVQQDDAJtZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABOBG7HtstSwM" +
            "XptH+TAhizrv7HgOF2c99l9VhdqR5IL2aRlKVNqREN9ZIbX+nJnc2TLH9ub+7NI9" +
            "xvVv3OqdsJ2jUzBRMB0GA1UdDgQWBBQzosSVM3gitauACT9ZbY7xxrS3qzAfBgNV" +
            "HSMEGDAWgBQzosSVM3gitauACT9ZbY7xxrS3qzAPBgNVHRMBAf8EBTADAQH/MAoG" +
            "CCqGSM49BAMCA0gAMEUCIQCE1qL2Ln8JVzPe9VgnfUAS3vwVnWQVFIIV5crbGOrd" +
            "fQIgUjyhNKN0osB2lgufIhvXHzMKYkPShsa3QP8NCqFIjFw=";
    private static final String SAME_NAMES_OTHER_KEY =
            "MIIBcDCCARWgAwIBAgIUH0RMIk8D6931BTV1YoXRixVrsBYwCgYIKoZIzj0EAwIw" +
            "DTELMAkGA1UEAwwCbWUwHhcNMjYxMjE3MDI0MjAzWhcNMzYxMjE0MDI0MjAzWjAN" +
            "MQswCQYDVQQDDAJtZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCfgZNwsUrAl" +
            "dKe1Un/+yxx6p5Hq76W0wsbtdyoZ5pG9CEIDIRLEpMtxeNv3ZtMMLqFWqvO42VqO" +
            "VtPnydb6VkWjUzBRMB0GA1UdDgQWBBQ3BDIZnA1X3oJpU8D+cApEOnX78DAfBgNV" +
            "HSMEGDAWgBQ3BDIZnA1X3oJpU8D+cApEOnX78DAPBgNVHRMBAf8EBTADAQH/MAoG" +
            "CCqGSM49BAMCA0kAMEYCIQDa7HTGr3Ux4k5tu1C9hD1+UaYU3K1JtQXKziOJTsqG" +
            "HgIhAMs155yuzB4slG7KbvrceBXoZmji4RYJGF4t8KnyUMdc";

    /**
     * Parses a base64 DER certificate into an X509Certificate, so the SslError carries a real key,
     * unlike the name-only certificates above, and binds it to a URL so the host can be checked as
     * well.
     */
    private static SslError untrusted(String certificate, String url) throws Exception {
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)));
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x509), url);
    }

    @Test
    public void acceptedCertificateIsRememberedForItsKeyAndHostOnly() throws Exception {
        build();
        // Accept CERTIFICATE for host a.
        client.onReceivedSslError(web, new Handler(), untrusted(CERTIFICATE, "https://a/x"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Neither the same names with another key on host a, nor the same certificate on host b,
        // counts as accepted: each leaves the handler undecided and opens a new dialog.
        for (SslError error : new SslError[] { untrusted(SAME_NAMES_OTHER_KEY, "https://a/x"), untrusted(CERTIFICATE, "https://b/x") }) {
            ShadowAlertDialog.reset();
            Handler handler = new Handler();
            client.onReceivedSslError(web, handler, error);
            assertNull(handler.result);
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // The accepted certificate on another path of host a proceeds without asking, so what is
        // remembered is the key and host, not the full URL.
        Handler handler = new Handler();
        client.onReceivedSslError(web, handler, untrusted(CERTIFICATE, "https://a/y"));
        assertEquals("proceed", handler.result);
    }

    @Test
    public void httpAuthIsRefused() {
        build();
        // A one-element array, so the anonymous handler can change it.
        final boolean[] cancelled = {false};
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            public void cancel() { cancelled[0] = true; }
        }, "h", "realm");
        assertTrue(cancelled[0]);
        // The login request is cancelled, a toast explains why, and the error page is shown;
        // finishing the page afterwards reports only the error, not a load.
        assertEquals("This page asks for a login, which is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("ERROR_TITLE"));
        client.onPageFinished(web, "http://h/auth");
        assertEquals("[error]", events.toString());
    }
}
