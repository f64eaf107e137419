package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;

import org.json.JSONObject;

/**
 * Web View JavaScript Bridge entry point
 *
 * Receives calls from JavaScript and dispatches them to the helper (JsBridgeHelperBase subclass)
 *   responsible for the requested class name. Results of asynchronous calls are sent back to
 *   JavaScript through a callback.
 */
public class WebViewJsBridgeJsInterface {

    private WebView webview;

    public WebViewJsBridgeJsInterface(WebView webview) {
        this.webview = webview;
    }

    /**
     * This method should receive parameters from the JavaScript side.
     *
     * @param wjbClassName Web View JavaScript Bridge class name that will be used to invoke the method
     * @param method Method name that will be invoked in the class
     * @param jsonParams Method parameters wrapped in a JSON object
     * @param requestId Id of the web view request that will be processed
     * @return A JSON string with in-method results
     */
    @JavascriptInterface
    public String processNativeFromJs(String wjbClassName, String method, String jsonParams, String requestId) {
        String result;

        // A call without a class name, method or requestId returns null to JS, not "{}", and no
        // helper is built.
        if (StringHelper.isNullOrEmpty(wjbClassName) || StringHelper.isNullOrEmpty(method) ||
                StringHelper.isNullOrEmpty(requestId))
            result = null;
        else
            result = _processNativeFromJs(wjbClassName, method, jsonParams, requestId);

        return result;
    }

    /**
     * Invokes the js callback with the given parameters
     * @param requestId
     * @param callbackParams
     */
    public void invokeJsCallback(String requestId, JSONObject callbackParams) {
        String jsCode = generateJsCallbackCode(requestId, callbackParams);
        // @JavascriptInterface calls arrive on a WebView background thread. WebView methods must
        // run on the main thread, hence the post.
        executeJsCallbackOnMainThread(jsCode);
    }

    private String _processNativeFromJs(String wjbClassName, String method, String jsonParams, String requestId) {
        JSONObject result;
        JSONObject params;

        // Null or invalid JSON becomes an empty object, so helpers never see null params.
        params = parseJsonParams(jsonParams);
        result = _processNativeFromJsWithCorrespondingClass(wjbClassName, method, params, requestId);

        return convertJsonObjectToString(result);
    }

    /**
     * This method will call responsible class according to given class name.
     *
     * This class will perform the requested method and then return the corresponding response or null to the JS side immediately.
     * This class also can perform a long request, in an asynchronous way, which means the method will return right away, then
     *   the requested class will call the JS side again (using a web view callback method), and the real response will be
     *   sent again to the JS side using the same requestId.
     *
     * @param wjbClassName Web View JavaScript Bridge class name that will be used to invoke the method
     * @param method Method name that will be invoked in the class
     * @param params Method parameters wrapped in a JSON object
     * @param requestId Id of the web view request that will be processed
     * @return A JSON object with in-method result
     */
    private JSONObject _processNativeFromJsWithCorrespondingClass(String wjbClassName, String method, JSONObject params, String requestId) {
        JSONObject result = null;
        JsBridgeHelperBase jsBridgeHelper = null;

        // Class names match case-insensitively. An unknown class leaves the helper null, and the
        // result reaches JS as "{}".
        if (StorageJsBridgeHelper.WJB_CLASS_NAME.equalsIgnoreCase(wjbClassName))
            jsBridgeHelper = new StorageJsBridgeHelper(this, wjbClassName, method, params, requestId);
        else if (TestAsyncJsBridgeHelper.WJB_CLASS_NAME.equalsIgnoreCase(wjbClassName))
            jsBridgeHelper = new TestAsyncJsBridgeHelper(this, wjbClassName, method, params, requestId);
        // Add the new bridge here !!

        if (jsBridgeHelper != null)
            result = jsBridgeHelper.processNativeFromJs();

        return result;
    }

    private JSONObject parseJsonParams(String jsonParams) {
        JSONObject params;

        try {
            params = new JSONObject(jsonParams);
        } catch (Throwable e) {// to protect, in case of failure, convert to empty object
            params = new JSONObject();
        }

        return params;
    }

    private String convertJsonObjectToString(JSONObject result) {
        // A null result becomes "{}", so JS always receives a parsable object.
        if (result == null)
            return "{}";
        else
            return result.toString();
    }

    /**
     * For example, requestId 7 and {"a":"x"} give WebviewJsBridge.invokeCallbackFromNative("7",
     * {"a":"x"});
     */
    private String generateJsCallbackCode(String requestId, JSONObject callbackParams) {
        // requestId is quoted as a JS string literal so it cannot break out of the call
        return "WebviewJsBridge.invokeCallbackFromNative(" + JSONObject.quote(requestId) + ", " + convertJsonObjectToString(callbackParams) + ");";
    }

    private void executeJsCallbackOnMainThread(final String jsCode) {
        // Built on the main looper, so posting works from any calling thread.
        Handler mainThreadHandler = new Handler(Configuration.getContext().getMainLooper());

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A javascript: URL runs the code in the currently loaded page. It must run on the
                // main thread.
                webview.loadUrl("javascript:" + jsCode);
            }
        };

        mainThreadHandler.post(r);
    }

}
