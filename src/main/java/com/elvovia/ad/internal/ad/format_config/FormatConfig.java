/*
 * resources lists the files the markup refers to by name; width and height are plain ints that
 * default to zero.
 */
package com.elvovia.ad.internal.ad.format_config;

import java.util.List;

import com.elvovia.ad.internal.ad.AdResource;

/**
 * An HTML creative: its markup, the named resources it refers to, and its viewport size.
 */
public final class FormatConfig {
    public String html;
    public List<AdResource> resources;
    public int width;
    public int height;
}
