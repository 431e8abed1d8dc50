package com.brararia.sige;

import android.webkit.WebViewClient;

/**
 * The web frame's client: with a client set, pages and the links in them load inside the frame's
 * WebView instead of an outside browser.
 */
class SimpleWebViewClient extends WebViewClient {
}
