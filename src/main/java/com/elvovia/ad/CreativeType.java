package com.elvovia.ad;

/**
 * The kind of creative an ad shows; NOT_LOADED stands for no loaded ad.
 */
public enum CreativeType {
    NOT_LOADED(0),
    MOVIE(1),
    IMAGE(2);

    public final int value;

    CreativeType(int value) {
        this.value = value;
    }
}
