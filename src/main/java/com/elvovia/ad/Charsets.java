package com.elvovia.ad;

import java.nio.charset.Charset;

/**
 * Charsets used for network and WebView bodies.
 */
final class Charsets {
    static final Charset UTF_8 = Charset.forName("UTF-8");
    /** Used where a body names no charset: UTF-8, as on Android. */
    static final Charset DEFAULT = UTF_8;

    private Charsets() {
    }
}
