/*
 * Calls the bridge's processNativeFromJs directly, as the page's script would, with a class name,
 * method name, JSON parameters and a callback id, and checks the JSON string it returns. The
 * storage class keeps values in the shared preferences from Configuration under keys prefixed
 * WebviewJsBridge.Storage. The test_async class answers at once and later calls back into the page
 * by loading a javascript: URL in the WebView.
 */
package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewJsBridgeJsInterfaceTest {

    private WebView web;
    private WebViewJsBridgeJsInterface bridge;

    @Before
    public void setUp() {
        Configuration.setContext(RuntimeEnvironment.getApplication());
        web = new WebView(RuntimeEnvironment.getApplication());
        bridge = new WebViewJsBridgeJsInterface(web);
    }

    /**
     * Every call through this helper uses callback id "1"; an empty id makes the bridge answer
     * null, as checked below.
     */
    private String call(String className, String method, String params) {
        return bridge.processNativeFromJs(className, method, params, "1");
    }

    @Test
    public void storageSetGetRemove() {
        // A missing key answers an empty object, class and method names match regardless of case,
        // and a numeric value is stored and returned as a string.
        assertEquals("{}", call("storage", "get", "{\"key\":\"token\"}"));
        assertEquals("{}", call("storage", "set", "{\"key\":\"token\",\"value\":\"abc\"}"));
        assertEquals("{\"returnValue\":\"abc\"}", call("STORAGE", "GET", "{\"key\":\"token\"}"));
        assertEquals("abc", Configuration.getSharedPreferences().getString("WebviewJsBridge.Storage.token", null));
        call("storage", "set", "{\"key\":\"n\",\"value\":5}");
        assertEquals("{\"returnValue\":\"5\"}", call("storage", "get", "{\"key\":\"n\"}"));

        // Removing a key gives {} again, and setting a key to an empty string does the same while
        // also removing its preference entry.
        call("storage", "remove", "{\"key\":\"token\"}");
        assertEquals("{}", call("storage", "get", "{\"key\":\"token\"}"));
        call("storage", "set", "{\"key\":\"n\",\"value\":\"\"}");
        assertEquals("{}", call("storage", "get", "{\"key\":\"n\"}"));
        assertFalse(Configuration.getSharedPreferences().contains("WebviewJsBridge.Storage.n"));
    }

    @Test
    public void unknownOrMissingArgumentsAnswerEmpty() {
        // An unknown class or method, or parameters that are not JSON, give {}; an empty class
        // name, a null method or an empty callback id give null instead.
        assertEquals("{}", call("nope", "get", "{\"key\":\"a\"}"));
        assertEquals("{}", call("storage", "nope", "{\"key\":\"a\"}"));
        assertEquals("{}", call("storage", "get", "not json"));
        assertNull(call("", "get", "{}"));
        assertNull(call("storage", null, "{}"));
        assertNull(bridge.processNativeFromJs("storage", "get", "{}", ""));
    }

    @Test
    public void testAsyncCallsBackIntoThePage() throws Exception {
        // The call answers {} at once; the callback comes later, so the loop sleeps and drains the
        // main looper up to 100 times, about ten seconds in all, until a URL has been loaded.
        assertEquals("{}", bridge.processNativeFromJs("test_async", "test", "{}", "7"));
        String url = null;
        for (int i = 0; i < 100 && url == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(web).getLastLoadedUrl();
        }
        // The callback URL carries the call's id, 7, and an object whose a and b values start with
        // "a async " and "b async ".
        assertTrue(url, url.startsWith("javascript:WebviewJsBridge.invokeCallbackFromNative(\"7\", {\"a\":\"a async "));
        assertTrue(url, url.contains("\"b\":\"b async ") && url.endsWith("});"));
    }
}
