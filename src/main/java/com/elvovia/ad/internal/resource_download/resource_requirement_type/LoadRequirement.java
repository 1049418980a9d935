/*
 * Maps to LOAD, the constant 1, a whole-file requirement.
 */
package com.elvovia.ad.internal.resource_download.resource_requirement_type;

/**
 * When an ad is loaded for a slot: its whole files.
 */
public final class LoadRequirement extends ResourceRequirement {
    @Override
    public int getType() {
        return RequirementType.LOAD;
    }
}
