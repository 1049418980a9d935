package com.elvovia.ad;

/**
 * Slot for an overlay shown over an end card; AdLayoutView keeps one, unset.
 */
final class AdOverlayHolder {
}
