// Injected when a page starts loading (and into the logic WebView): the app's identity for page scripts.
var swingDeviceStart = window.swingDeviceStart || {};
