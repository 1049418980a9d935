/*
 * Holds a named body with an int code, a MIME type and content as text or raw bytes. The
 * one-argument constructor leaves complete false and every other field at its default. All the
 * other constructors go through the private one and set complete true. getText prefers text, then
 * decodes data with Charsets.DEFAULT, and otherwise returns null.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

final class ContentBody {

    private final String name;
    final boolean complete;
    int code;
    private String mimeType;
    String text;
    byte[] data;

    ContentBody(String name) {
        this.name = name;
        this.complete = false;
    }

    ContentBody(String name, int code) {
        this(name, code, null, null, null);
    }

    ContentBody(String name, int code, String mimeType, String text) {
        this(name, code, mimeType, null, text);
    }

    ContentBody(String name, int responseCode, String mimeType, byte[] data) {
        this(name, responseCode, mimeType, data, null);
    }

    private ContentBody(String name, int responseCode, String mimeType, byte[] data, String text) {
        this.name = name;
        this.complete = true;
        this.code = responseCode;
        this.mimeType = mimeType;
        this.text = text;
        this.data = data;
    }

    final @Nullable String getText() {
        if (text != null) {
            return text;
        } else if (data != null) {
            return new String(data, Charsets.DEFAULT);
        } else {
            return null;
        }
    }
}
