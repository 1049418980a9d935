/*
 * Maps to PRELOAD, the constant 2, so its files are wanted whole.
 */
package com.elvovia.ad.internal.resource_download.resource_requirement_type;

/**
 * When an ad joins the cache: its whole files, in the background.
 */
public final class PreloadRequirement extends ResourceRequirement {
    @Override
    public int getType() {
        return RequirementType.PRELOAD;
    }
}
