/*
 * Defines two integer mode constants, 1 and 2, also listed in a private array.
 */
package com.elvovia.ad;

final class ViewModeKind {
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    private static final int[] modes = {
            MODE_ONE,
            MODE_TWO
    };

    protected ViewModeKind() {
    }
}
