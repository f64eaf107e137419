/*
 * Page side of the Web View JavaScript Bridge (WebViewJsBridgeJsInterface, registered by the app
 * as Android_WebViewJsBridge).
 *
 * Each call goes to Android_WebViewJsBridge.processNativeFromJs(className, method, jsonParams,
 * requestId) and returns the immediate result's returnValue (undefined when there is none). A
 * later answer for the same requestId arrives through WebviewJsBridge.invokeCallbackFromNative
 * and goes to the callback given with the call.
 */
var WebviewJsBridge = (function () {

	var nextRequestId = 1;
	var pendingCallbacks = {};

	function callNative(className, method, params, callback) {
		var requestId = String(nextRequestId++);

		if (typeof callback === 'function') {
			pendingCallbacks[requestId] = callback;
		}

		var resultText = Android_WebViewJsBridge.processNativeFromJs(className, method,
				JSON.stringify(params || {}), requestId);

		var result = {};
		try {
			result = JSON.parse(resultText) || {};
		} catch (e) {
			// to protect, in case of failure, use empty object
		}

		return result.returnValue;
	}

	function invokeCallbackFromNative(requestId, params) {
		var callback = pendingCallbacks[requestId];

		if (callback) {
			delete pendingCallbacks[requestId];
			callback(params);
		}
	}

	return {
		invokeCallbackFromNative: invokeCallbackFromNative,

		storage: {
			get: function (key) {
				return callNative('storage', 'get', { key: key });
			},
			set: function (key, value) {
				callNative('storage', 'set', { key: key, value: value });
			},
			remove: function (key) {
				callNative('storage', 'remove', { key: key });
			}
		},

		test_async: {
			test: function (callback) {
				callNative('test_async', 'test', {}, callback);
			}
		}
	};
})();
