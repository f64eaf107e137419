/*
 * Handles the "test_async" bridge namespace as a sample of an asynchronous call. A "test" call
 * starts a task and returns null at once, which the bridge sends to JavaScript as "{}". Later the
 * task's result reaches JavaScript through invokeJsCallback with the same requestId. The task
 * builds two strings holding random numbers and waits three seconds; its output, or a fixed error
 * pair, is sent as keys "a" and "b".
 */
package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;

import java.util.Random;

import org.json.JSONObject;

public class TestAsyncJsBridgeHelper extends JsBridgeHelperBase {

    // Js object name that this helper is responsible to process
    public static String WJB_CLASS_NAME = "test_async";

    public static String METHOD_NAME_TEST = "test";

    public TestAsyncJsBridgeHelper(WebViewJsBridgeJsInterface webViewJsBridgeJsInterface, String wjbClassName, String method, JSONObject params, String requestId) {
        super(webViewJsBridgeJsInterface, wjbClassName, method, params, requestId);
    }

    @Override
    public JSONObject processNativeFromJs() {
        JSONObject result;

        // Method names match without regard to case, so "TEST" also works; any other method yields
        // null.
        if (isMethod(METHOD_NAME_TEST))
            result = processTest();
        else
            result = null;

        return result;
    }

    private JSONObject processTest() {

        TestAsyncIn testAsyncIn = new TestAsyncIn();
        testAsyncIn.input = "input";
        // The helper returns before the task finishes, so the real answer comes only through
        // processTestCallback.
        new TestAsyncTask().executeAsync(testAsyncIn);

        return null;
    }

    private void processTestCallback(String a, String b) {
        JSONObject callbackParams = new JSONObject();

        // put can throw JSONException; the exception is swallowed, and the callback still fires
        // with whatever keys were already set.
        try {
            callbackParams.put("a", a);
            callbackParams.put("b", b);
        } catch (Throwable e) {}

        invokeJsCallback(callbackParams);
    }

    /*
    ASYNC TASKS
    */

    private class TestAsyncTask extends CustomAsyncTask<TestAsyncIn, TestAsyncOut> {

        @Override
        protected TestAsyncOut executeInBackground(TestAsyncIn input) throws Throwable {
            TestAsyncOut testAsyncOut = new TestAsyncOut();

            testAsyncOut.a = "a async " + new Random().nextInt();
            testAsyncOut.b = "b async " + new Random().nextInt();

            Thread.sleep(3000);

            return testAsyncOut;
        }

        @Override
        protected void onError(int token, TestAsyncIn input, Throwable e) {
            // A failed task still answers JavaScript, with the fixed strings "error a" and "error
            // b" in place of the random ones.
            processTestCallback("error a", "error b");
        }

        @Override
        protected void onOk(int token, TestAsyncIn input, TestAsyncOut output) {
            processTestCallback(output.a, output.b);
        }
    }

    /*
    POJO Classes
    */

    private class TestAsyncIn {
        String input;
    }

    private class TestAsyncOut {
        String a;
        String b;
    }

}
