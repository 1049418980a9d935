/*
 * Maps to PLAY, the constant 3, a whole-file requirement.
 */
package com.elvovia.ad.internal.resource_download.resource_requirement_type;

/**
 * When a partial-cache movie is on screen: its whole files, first in line.
 */
public final class ViewableRequirement extends ResourceRequirement {
    @Override
    public int getType() {
        return RequirementType.PLAY;
    }
}
