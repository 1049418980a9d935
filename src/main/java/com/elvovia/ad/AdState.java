/*
 * Four ordered ad states, each carrying a fixed integer from 0 to 3.
 */
package com.elvovia.ad;

enum AdState {
    ZERO(0),
    WARMING_UP(1),
    LOADED(2),
    PLAYING(3);
    final int value;

    AdState(int value) {
        this.value = value;
    }
}
