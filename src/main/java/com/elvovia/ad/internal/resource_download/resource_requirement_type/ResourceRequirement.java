/*
 * Each subclass returns one fixed constant, and that type is all that distinguishes the
 * subclasses.
 */
package com.elvovia.ad.internal.resource_download.resource_requirement_type;

/**
 * What an ad's files must reach at one step of its life; getType() is a RequirementType.
 */
public abstract class ResourceRequirement {
    public abstract int getType();
}
