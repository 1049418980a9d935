/*
 * Maps to RELOAD, one of the whole-file types in RequirementType.
 */
package com.elvovia.ad.internal.resource_download.resource_requirement_type;

/**
 * After a view-through: its whole files again, no longer first in line.
 */
public final class CompletionRequirement extends ResourceRequirement {
    @Override
    public int getType() {
        return RequirementType.RELOAD;
    }
}
