/*
 * Plain int constants in a class that cannot be instantiated, so getType() values are compared
 * with ==; the values run from 0 to 5 without gaps.
 */
package com.elvovia.ad.internal.resource_download.resource_requirement_type;

/**
 * What a requirement asks of an ad's files. WARM_UP needs only each file's required bytes; the
 * others need whole files.
 */
public final class RequirementType {
    public static final int NONE = 0;
    public static final int LOAD = 1;
    public static final int PRELOAD = 2;
    public static final int PLAY = 3;
    public static final int RELOAD = 4;
    public static final int WARM_UP = 5;

    private RequirementType() {
    }
}
