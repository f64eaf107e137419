/*
 * Checks that LocalWebView rewrites HTML before handing it to its WebView. In a full document, a
 * marker comment is replaced by the current theme's CSS and the JS bridge script. A document
 * without the marker passes through unchanged, and a body fragment gets a generated page around
 * it. Each test builds the view through build(), which first sets the shared Configuration context
 * and a DynamicTheme; tearDown clears that theme so it does not leak into later tests. Link clicks
 * are checked to reach the listener instead of loading in place.
 */
package com.dravodex.adianteapps.lib.core.view.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.theme.ThemeJSONObjectWrapper;
import com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge.WebViewJsBridgeJsInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalWebViewTest {

    /**
     * Every URL the listener is told to open, in call order, so linksGoToTheListener can compare
     * the whole sequence at once.
     */
    private final List<String> openedUrls = new ArrayList<String>();

    private LocalWebView build() throws Exception {
        Configuration.setContext(RuntimeEnvironment.getApplication());
        // The theme carries a distinctive text color and font so the injected CSS can be found by
        // plain substring checks on the loaded data.
        DynamicTheme.setCurrentAppTheme(new ThemeJSONObjectWrapper(
                new JSONObject("{\"colorset\":{\"text\":{\"normal_color\":\"#123456\",\"font\":\"Georgia\"}}}")));
        return new LocalWebView(RuntimeEnvironment.getApplication(), new LocalWebView.LocalWebViewListener() {
            public void mustOpenUrl(String url) { openedUrls.add(url); }
            public void onFullScreenStarted() { }
            public void onFullScreenEnded() { }
        }, null);
    }

    @After
    public void tearDown() {
        DynamicTheme.setCurrentAppTheme(null);
    }

    @Test
    public void injectsThemeCssAndBridgeOnlyAtTheLabel() throws Exception {
        LocalWebView view = build();
        ShadowWebView web = shadowOf(view.webView);

        // The marker sits in head; after loading it must be gone, with the theme CSS and the
        // bridge script in its place, and the data loaded against the given base URL.
        view.loadFullHtmlContents("http://base/", "<html><head><!--FULL_HTML_MOBILE_INJECTION--></head><body>x</body></html>");
        String data = web.getLastLoadDataWithBaseURL().data;
        assertEquals("http://base/", web.getLastLoadDataWithBaseURL().baseUrl);
        assertFalse(data.contains("FULL_HTML_MOBILE_INJECTION"));
        assertTrue(data.contains("color:#123456 ;") && data.contains("font-family:Georgia ;"));
        assertTrue(data.contains("var WebviewJsBridge") && data.contains("<script type='text/javascript'>"));
        assertTrue(web.getJavascriptInterface("Android_WebViewJsBridge") instanceof WebViewJsBridgeJsInterface);

        String plain = "<html><body>no label</body></html>";
        view.loadFullHtmlContents(plain);
        assertEquals(plain, web.getLastLoadDataWithBaseURL().data);
        assertEquals("http://localhost", web.getLastLoadDataWithBaseURL().baseUrl);

        // A body fragment is wrapped in a container div inside a generated page that also carries
        // a viewport meta tag, the theme CSS and the bridge script.
        view.loadJustBodyContents("<p>body</p>");
        data = web.getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("<div id='local_html_webview-outer_container'>       <p>body</p>"));
        assertTrue(data.contains("name=\"viewport\"") && data.contains("color:#123456 ;") && data.contains("var WebviewJsBridge"));
    }

    @Test
    public void linksGoToTheListener() throws Exception {
        LocalWebView view = build();
        WebView webView = view.webView;
        // Both an app link and an ordinary web link return true, so the WebView does not load
        // either itself; each goes to mustOpenUrl, in order.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "applink://navigate_back"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/"));
        assertEquals("[applink://navigate_back, http://example.com/]", openedUrls.toString());
    }
}
