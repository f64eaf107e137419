package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import org.json.JSONObject;

/**
 * Base class for Web View JavaScript Bridge Helpers.
 * Each helper is responsible to handle a js namespace (js top level property), like 'storage'.
 * This means that when the method 'processNativeFromJs(...)' is called, the caller is expected to
 *   instance the correct helper based on the namespace (wjbClassName parameter), in order
 *   to manage the requested method.
 */
public abstract class JsBridgeHelperBase {

    private WebViewJsBridgeJsInterface webViewJsBridgeJsInterface;

    protected String wjbClassName;
    protected String method;
    protected JSONObject params;
    protected String requestId;

    /**
     * Constructor
     * @param webViewJsBridgeJsInterface
     * @param wjbClassName
     * @param method
     * @param params
     * @param requestId
     */
    public JsBridgeHelperBase(WebViewJsBridgeJsInterface webViewJsBridgeJsInterface, String wjbClassName, String method, JSONObject params, String requestId) {

        this.webViewJsBridgeJsInterface = webViewJsBridgeJsInterface;

        this.wjbClassName = wjbClassName;
        this.method = method;
        this.params = params;
        this.requestId = requestId;

    }

    /**
     * Subclasses implement this method to process the js request
     */
    public abstract JSONObject processNativeFromJs();

    /**
     * Verifies if the given method name is the same as the in-use method name (case insensitive)
     * @param methodToCompare
     * @return
     */
    protected boolean isMethod(String methodToCompare) {
        // Never null when called from WebViewJsBridgeJsInterface, which rejects an empty method
        // name before any helper is built. Matching ignores case, so "GET" and "get" select the
        // same handler.
        return method.equalsIgnoreCase(methodToCompare);
    }

    protected JSONObject generateResultWithObject(Object object) {
        JSONObject result;

        try {
            result = new JSONObject();
            // A null object gives "{}" with no returnValue key, so the JS side reads returnValue
            // as undefined rather than null.
            if (object != null)
                result.put("returnValue", object);
        } catch (Throwable e) {// to protect, in case of failure, returns empty object
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Invokes the js callback with the given parameters
     */
    protected void invokeJsCallback(JSONObject callbackParams) {
        // The answer is matched on the JS side by requestId. This may be called from any thread,
        // because the interface posts the JS to the main thread.
        webViewJsBridgeJsInterface.invokeJsCallback(requestId, callbackParams);
    }

}
