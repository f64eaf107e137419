package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import com.dravodex.adianteapps.lib.core.helper.SharedPreferencesHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;

import org.json.JSONObject;

/**
 * Class responsible to process web view js bridge calls related to storage
 *
 * This class uses SharedPreferences to store information related to web view js bridge "storage" object
 *
 * This class can handle the following web view bridge methods:
 * - get: gets the value that has the given key
 * - set: stores the given value with the given key
 * - remove: removes the given key
 */
public class StorageJsBridgeHelper extends JsBridgeHelperBase {

    // Js object name that this helper is responsible to process
    public static String WJB_CLASS_NAME = "storage";

    // Prefix for all keys stored using this helper
    public static String SHARED_PREFERENCES_PREFIX = "WebviewJsBridge.Storage";

    public static String METHOD_NAME_GET = "get";
    public static String METHOD_NAME_SET = "set";
    public static String METHOD_NAME_REMOVE = "remove";

    public StorageJsBridgeHelper(WebViewJsBridgeJsInterface webViewJsBridgeJsInterface, String wjbClassName, String method, JSONObject params, String requestId) {
        super(webViewJsBridgeJsInterface, wjbClassName, method, params, requestId);
    }

    @Override
    public JSONObject processNativeFromJs() {
        JSONObject result;

        // An unknown method returns null, and the interface sends that to JS as "{}".
        if (isMethod(METHOD_NAME_GET))
            result = processGet();
        else if (isMethod(METHOD_NAME_SET))
            result = processSet();
        else if (isMethod(METHOD_NAME_REMOVE))
            result = processRemove();
        else
            result = null;

        return result;
    }

    private String buildFinalKey(String key) {
        // For example, key "token" is stored as "WebviewJsBridge.Storage.token", which keeps
        // bridge keys apart from other preferences.
        return SHARED_PREFERENCES_PREFIX + "." + key;
    }

    // GET

    private JSONObject processGet() {
        JSONObject result;

        // optString returns "" for a missing key, so a missing key and an empty key both give a
        // null result.
        String key = params.optString("key");

        if (StringHelper.isNullOrEmpty(key))
            result = null;
        else {
            String resultString = _get(key);
            // A key with no stored value gives an object without returnValue.
            result = generateResultWithObject(resultString);
        }

        return result;
    }

    private String _get(String key) {
        return SharedPreferencesHelper.getString(buildFinalKey(key), null);
    }

    // SET

    private JSONObject processSet() {
        String key = params.optString("key");

        if (!StringHelper.isNullOrEmpty(key)) {
            String value = null;

            // JSON null is checked first because optString would turn it into the text "null".
            // Non-string values are stored as text, for example 5 becomes "5".
            if (!params.isNull("value"))
                value = params.optString("value");

            _set(key, value);
        }

        // set never returns a value, so JS always receives "{}".
        return null;
    }

    private void _set(String key, String value) {
        if (StringHelper.isNullOrEmpty(value))
            _remove(key);
        else
            SharedPreferencesHelper.putString(buildFinalKey(key), value);
    }

    // REMOVE

    private JSONObject processRemove() {
        String key = params.optString("key");

        if (!StringHelper.isNullOrEmpty(key))
            _remove(key);

        // remove never returns a value; an empty key does nothing.
        return null;
    }

    private void _remove(String key) {
        SharedPreferencesHelper.removeKey(buildFinalKey(key));
    }

}
