/*
 * url is meaningful only for OPEN_URL and may be null for the other types.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * What a click on a hit area does; url is for OPEN_URL.
 */
public final class LayoutAction {
    public LayoutActionType type;
    public String url;
}
