/*
 * Two int mode constants, required bytes as 1 and whole file as 2.
 */
package com.elvovia.ad;

final class ModeFlags {
    protected ModeFlags() {
    }
    public static final int MODE_REQUIRED_BYTES = 1;
    public static final int MODE_WHOLE_FILE = 2;

    private static final int[] ALL_MODES = new int[] { MODE_REQUIRED_BYTES, MODE_WHOLE_FILE };
}
