/*
 * Maps to NONE, the constant 0 in RequirementType.
 */
package com.elvovia.ad.internal.resource_download.resource_requirement_type;

/**
 * After the ad is closed: nothing more is needed.
 */
public final class ImpressionRequirement extends ResourceRequirement {
    @Override
    public int getType() {
        return RequirementType.NONE;
    }
}
