package com.elvovia.ad;

final class ModeFlags {
    protected ModeFlags() {
    }
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    /**
     * Lists both mode constants in declaration order.
     */
    private static final int[] ALL_MODES = new int[] { MODE_ONE, MODE_TWO };
}
