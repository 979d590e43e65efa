/* Page side of the app bridge (jslibrary). Injected by BridgeUtil.webViewLoadLocalJs as one line:
   keep statements ;-terminated and comments in this block form. */
(function () {
    if (window.JSBridge) { return; }
    var callbacks = {};
    var seq = 0;
    window.JSBridge = {
        /* JSBridge.call("storage", "getValue", {key: "k"}, function (status, data) {}) */
        call: function (target, action, data, callback) {
            seq += 1;
            var identifier = "cb_" + seq + "_" + new Date().getTime();
            if (callback) { callbacks[identifier] = callback; }
            var message = JSON.stringify({target: target, action: action, data: data === undefined ? null : data, identifier: identifier});
            /* postMessage always routes to college://target/action; a call without an action
               (college://app, the nav bar) goes by address instead */
            if (action && window.AndroidInterface && window.AndroidInterface.postMessage) {
                window.AndroidInterface.postMessage(encodeURIComponent(message));
            } else {
                window.location.href = "college://" + target + (action ? "/" + action : "") + "?identifier=" + encodeURIComponent(identifier) + "&data=" + encodeURIComponent(JSON.stringify(data === undefined ? null : data));
            }
            return identifier;
        },
        /* Called by the app: BridgeWebView.callJSCallback(identifier, resultStatus, resultData) */
        Callback: function (identifier, status, data) {
            var callback = callbacks[identifier];
            if (!callback) { return; }
            if (status !== "progress") { delete callbacks[identifier]; }
            var parsed = data;
            try { parsed = data ? JSON.parse(data) : data; } catch (e) { parsed = data; }
            callback(status, parsed);
        }
    };
    window.dispatchEvent(new Event("JSBridgeReady"));
})();
