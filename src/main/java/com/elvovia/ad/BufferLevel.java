/*
 * Ranks four buffering stages with ascending levels one through four.
 */
package com.elvovia.ad;

enum BufferLevel {
    NEVER(1),
    INSUFFICIENT(2),
    ENOUGH(3),
    COMPLETE(4);

    final int level;

    BufferLevel(final int level) {
        this.level = level;
    }
}
