/*
 * Loads HTML given as strings into the inherited web view, either as a full page or as body and
 * head fragments that are wrapped into a generated page. Before loading, it can add a style block
 * built from DynamicTheme colors and fonts, and the bundled bridge script. In a full page these go
 * where a marker comment sits; in a generated page they go into the head. Every load registers the
 * Java bridge object. The installed client hands every non-null navigation to the listener instead
 * of loading it here.
 */
package com.dravodex.adianteapps.lib.core.view.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.FileHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge.WebViewJsBridgeJsInterface;

import java.util.Locale;

public class LocalWebView extends Html5WebView {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constants

    private static final String     FULL_HTML_MOBILE_INJECTION_LABEL = "<!--FULL_HTML_MOBILE_INJECTION-->";

    /**
     * Theme prefix for the text, title and link entries; the button entries use their own "button"
     * paths instead.
     */
    private static final String     LocalWebView_COLORSET_PATH = "colorset";

    /**
     * Only generated pages get this viewport tag, which allows zooming up to 10x; full pages must
     * bring their own.
     */
    private static String HEAD_META =
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=10.0, user-scalable=yes\" />";

    /**
     * Has twelve placeholders that generateThemeCss fills in a fixed order. The colors are hex
     * digits without '#', which the template adds, and the corner radius is an int for %d. Being a
     * format string, any literal percent added here would need to be written as %%.
     */
    private static String HEAD_CSS =
        "<style type='text/css'>" +
            " body {" +
            "   background-color:transparent ;" +
            "   color:#%s ;" +
            "   font-family:%s ;" +
            " }" +
            " h1 {" +
            "   color:#%s ;" +
            "   font-family:%s ;" +
            " }" +
            " a:link, a:visited {" +
            "   color:#%s ;" +
            "   font-family:%s ;" +
            " }" +
            " input[type='submit'] {" +
            "   -webkit-appearance:none ;" +
            "   border:none ;" +
            "   font-weight:bold ;" +
            "   border-radius:%dpx ;" +
            "   background-color:#%s ;" +
            "   color:#%s ;" +
            "   font-family:%s ;" +
            " }" +
            " input[type='submit']:active {" +
            "   background-color:#%s ;" +
            "   color:#%s ;" +
            " } " +
        "</style> ";

    /**
     * The script text is inserted as given, with no escaping.
     */
    private static String JS_FILE_WRAPPER =
            "<script type='text/javascript'> \n" +
            "%s \n" +
            "</script> \n";

    /**
     * Has five placeholders: viewport meta, theme CSS, bridge script, the caller's head contents,
     * then the body. The body is wrapped in a div with a fixed id that page CSS or scripts can
     * target.
     */
    private static String COMPLETE_HTML =
            "<html>" +
                "   <head>" +
                    "     %s" +
                    "     %s" +
                    "     %s" +
                    "     %s" +
                "   </head>" +
                "   <body>" +
                    "     <div id='local_html_webview-outer_container'>" +
                        "       %s" +
                    "     </div>" +
                "   </body>" +
            " </html>";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interfaces

    public interface LocalWebViewListener extends Html5WebView.Html5WebViewListener {

        /**
         * Receives each non-null URL the page navigates to, since LocalWebViewClient never loads
         * one itself.
         */
        public void mustOpenUrl(String url);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Attributes

    private LocalWebViewListener localWebViewListener;



    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor

    public LocalWebView(Context context, LocalWebViewListener _localWebViewListener, ViewGroup _fullScreenContainerView) {

        super(context, _localWebViewListener, _fullScreenContainerView);

        // Kept here under the narrower type so the client can call mustOpenUrl; the parent gets
        // the same object.
        localWebViewListener = _localWebViewListener;

        // Replaces the client on the inherited view so that link navigation goes through
        // LocalWebViewClient.
        webView.setWebViewClient(new LocalWebViewClient());
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    /**
     * Generate a CSS tag with the styles to be injected into each HTML page rendered by this
     * LocalWebView.
     * @return  a CSS tag with the custom styling to be applied in this LocalWebView
     */
    private String generateThemeCss() {

        // Each theme color is turned into a six-digit hex string to fill a "#%s" slot. Defaults
        // are gray for text, black for titles and links, and Helvetica for fonts.
        String textColor = com.dravodex.adianteapps.lib.core.helper.ColorHelper.to6HexString(
                DynamicTheme.getColor(LocalWebView_COLORSET_PATH, ".text.normal_color", Color.GRAY));
        String normalFontFamily = DynamicTheme.getFontFamily(LocalWebView_COLORSET_PATH, ".text.font", "Helvetica");

        String titleColor = com.dravodex.adianteapps.lib.core.helper.ColorHelper.to6HexString(
                DynamicTheme.getColor(LocalWebView_COLORSET_PATH, ".title.normal_color", Color.BLACK));
        String titleFontFamily = DynamicTheme.getFontFamily(LocalWebView_COLORSET_PATH, ".title.font", "Helvetica");

        String linkColor = com.dravodex.adianteapps.lib.core.helper.ColorHelper.to6HexString(
                DynamicTheme.getColor(LocalWebView_COLORSET_PATH, ".bright_text.normal_color", Color.BLACK));
        String linkFontFamily = DynamicTheme.getFontFamily(LocalWebView_COLORSET_PATH, ".bright_text.font", "Helvetica");

        // Read as a double and truncated, so a radius of 4.7 becomes 4px.
        int buttonCornerRadius = (int) DynamicTheme.getDouble("button", ".corner_radius", 0);

        // A themed background is reduced to its single relevant color, because the CSS sets only
        // one background-color per button state.
        String buttonBackgroundNormalColor = com.dravodex.adianteapps.lib.core.helper.ColorHelper.to6HexString(
                DynamicTheme.getBackground("button.state_background", ".normal_background", Color.BLACK).getRelevantColor());
        String buttonBackgroundPressedColor = com.dravodex.adianteapps.lib.core.helper.ColorHelper.to6HexString(
                DynamicTheme.getBackground("button.state_background", ".highlighted_background", Color.BLACK).getRelevantColor());
        String buttonTextNormalColor = com.dravodex.adianteapps.lib.core.helper.ColorHelper.to6HexString(
                DynamicTheme.getColor("button.text", ".normal_color", Color.WHITE));
        String buttonTextPressedColor = com.dravodex.adianteapps.lib.core.helper.ColorHelper.to6HexString(
                DynamicTheme.getColor("button.text", ".highlighted_color", Color.WHITE));
        String buttonFontFamily = DynamicTheme.getFontFamily("button.text", ".font", "Helvetica");


        // The argument order must match the placeholders in HEAD_CSS; swapping two would color the
        // wrong element. Locale.US keeps %d output in ASCII digits.
        return String.format(Locale.US, HEAD_CSS,
                textColor, normalFontFamily,
                titleColor, titleFontFamily,
                linkColor, linkFontFamily,
                buttonCornerRadius, buttonBackgroundNormalColor, buttonTextNormalColor, buttonFontFamily,
                buttonBackgroundPressedColor, buttonTextPressedColor);
    }

    private String generateJsScriptTag(String jsContents) {

        return String.format(Locale.US, JS_FILE_WRAPPER, jsContents);
    }


    /**
     * Reads the bridge source from raw resources on each call, without caching, and wraps it in a
     * script tag.
     */
    private String generateCustomJs() {

        String completeJs = "";

        String webview_js_bridge = FileHelper.readRawTextFile(getContext(), R.raw.webview_js_bridge_js);

        completeJs = completeJs + generateJsScriptTag(webview_js_bridge);

        return completeJs;
    }

    /**
     * The base URL resolves relative links in the page. Without the marker, the page loads
     * unchanged: no theme or script is added, though the bridge object is still registered.
     */
    public void loadFullHtmlContents(String baseUrl, String fullHtmlContents) {

        String completeContents = fullHtmlContents;

        if (completeContents.contains(FULL_HTML_MOBILE_INJECTION_LABEL) ) {

            String css = generateThemeCss();
            String js = generateCustomJs();

            String injectedCode = css + js;

            completeContents = fullHtmlContents.replace(FULL_HTML_MOBILE_INJECTION_LABEL, injectedCode);
        }

        // Registered before the load so the page's scripts can reach the bridge; each call
        // registers it again under the same name.
        addJavascriptInterfaces();

        webView.loadDataWithBaseURL(baseUrl, completeContents, "text/html", "UTF-8", null);
    }

    public void loadFullHtmlContents(String fullHtmlContents) {

        // Uses a localhost base URL for pages that give none.
        loadFullHtmlContents("http://localhost", fullHtmlContents);
    }

    public void loadJustBodyContents(String bodyContents) {

        // Same as the two-argument form with an empty head part.
        loadJustBodyContents("", bodyContents);
    }

    public void loadJustBodyContents(String headContents, String bodyContents) {

        String css = generateThemeCss();
        String js = generateCustomJs();

        // The generated page has no marker, so loadFullHtmlContents loads it as is; the CSS and
        // script are already in its head.
        String completeContents = String.format(Locale.US, COMPLETE_HTML,
                HEAD_META, css, js, headContents, bodyContents);

        loadFullHtmlContents(completeContents);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods

    private void addJavascriptInterfaces() {

        // Page scripts reach the bridge object under this name; it is given the inner web view it
        // acts on.
        webView.addJavascriptInterface(new WebViewJsBridgeJsInterface(webView), "Android_WebViewJsBridge");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes

    /**
     * WebViewClient that hands every URL navigation over to the listener instead of loading it
     * in this view.
     */
    private class LocalWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returns false only for a null URL, which lets the WebView handle it. Any other URL,
            // http included, goes to the listener, and true stops the WebView from loading it.
            boolean result = false;

            if (url != null) {

                localWebViewListener.mustOpenUrl(url);

                result = true;
            }

            return result;
        }
    }

}
