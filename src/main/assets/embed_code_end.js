// Injected when a page has finished loading: the page's side of the app bridge.
// Pages register 'backEvent' / 'backExitEvent' handlers in swingWebViewPlugin.eventStore.
var swingWebViewPlugin = window.swingWebViewPlugin || { eventStore: {} };
var swingDeviceScript = window.swingDeviceScript || {
    handleCommand: function (command) { SwingJavascriptInterface.HandleIntent(command); }
};
