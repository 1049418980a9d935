/*
 * Tracks which listeners want which ads, grouped into slots keyed by the ad's content id. put and
 * remove find or create the slot under the registry lock, then change that slot's entries under
 * the slot's own lock, always in that order; the query methods take the registry lock and let
 * AdSlot take its own. Ads and listeners are held only through weak references, so registrations
 * do not keep them alive, and readers skip collected referents. Each registration carries an
 * AdState, and getMaxStates reports the highest one per slot.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AdRegistry {

    /**
     * Guards slots; when both are held it is taken before any AdSlot.lock.
     */
    final Object lock = new Object();
    final Map<String, AdSlot> slots = new HashMap<>();

    /**
     * One listener's interest in one ad. state is the only mutable field, and put overwrites it in
     * place when the same pair registers again.
     */
    final static class Registration {

        Registration(final Ad ad_, @NonNull final ResourceListener callback_, AdState state_) {
            adRef = new WeakReference<>(ad_);
            callbackRef = new WeakReference<>(callback_);
            state = state_;
        }

        final WeakReference<Ad> adRef;
        final WeakReference<ResourceListener> callbackRef;
        AdState state;

    }

    final static class AdSlot {

        final Object lock = new Object();
        /**
         * Registrations bucketed by the decimal string of the listener's identity hash code; two
         * listeners that share a hash land in the same list and are told apart by the reference
         * comparison in put and remove.
         */
        final Map<String, List<Registration>> entries = new HashMap<>();

        final boolean isEmpty() {
            return entries.isEmpty();
        }

        /**
         * Keeps a registration's state only when its numeric value is strictly larger, so ties
         * keep the first one seen; a slot with no entries yields AdState.ZERO, which getMaxStates
         * leaves out.
         */
        final AdState maxState() {
            synchronized (lock) {
                AdState max = AdState.ZERO;
                for (final Map.Entry<String, List<Registration>> entry : entries.entrySet()) {
                    for (final Registration callback : entry.getValue()) {
                        if (max.value < callback.state.value) {
                            max = callback.state;
                        }
                    }
                }
                return max;
            }
        }

        /**
         * Returns whichever registration HashMap iteration reaches first, so the pick among
         * several is unspecified; null only when there are no entries.
         */
        final Registration firstRegistration() {
            synchronized (lock) {
                for (final List<Registration> callbacks : entries.values()) {
                    for (final Registration callback : callbacks) {
                        return callback;
                    }
                }
            }
            return null;
        }

        /**
         * Copies the live listeners into a new list under the slot lock so callers can invoke them
         * without holding it; collected listeners are skipped but their registrations stay.
         */
        final List<ResourceListener> collectCallbacks() {
            final List<ResourceListener> out = new ArrayList<>();
            synchronized (lock) {
                for (final Map.Entry<String, List<Registration>> entry : entries.entrySet()) {
                    for (final Registration callback : entry.getValue()) {
                        final ResourceListener validCallback = callback.callbackRef.get();
                        if (validCallback != null) {
                            out.add(validCallback);
                        }
                    }
                }
            }
            return out;
        }


    }

    final static class Key {

        Key(final int value_) {
            value = value_;
        }

        final int value;

    }

    /**
     * Adds a registration, or updates the state of an existing one for the same pair, so repeated
     * calls add no duplicate. A match needs ad.equals on the stored ad and the very same listener
     * instance; once a stored ad is collected its entry no longer matches and a new one is
     * appended.
     */
    final void put(@NonNull final Ad ad, @NonNull final ResourceListener listener, AdState state) {
        final String slotKey = ad.contentParams.getId();
        synchronized (lock) {
            // get the registry in which ads for the ad slot will be stored
            AdSlot adSlot = slots.get(slotKey);
            if (adSlot == null) {
                adSlot = new AdSlot();
                slots.put(slotKey, adSlot);
            }
            // avoid duplicate entry for the ad
            final String strHashCode = Integer.toString(System.identityHashCode(listener));
            synchronized (adSlot.lock) {
                List<Registration> cbs = adSlot.entries.get(strHashCode);
                if (cbs == null) {
                    cbs = new ArrayList<>();
                    adSlot.entries.put(strHashCode, cbs);
                }
                for (int i = 0; i < cbs.size(); ++i) {
                    final Registration cb = cbs.get(i);
                    if (ad.equals(cb.adRef.get()) && listener == cb.callbackRef.get()) {
                        cb.state = state;
                        return;
                    }
                }
                cbs.add(new Registration(ad, listener, state));
            }
        }
    }

    /**
     * Removes the first registration matching ad by equals and listener by identity, then drops
     * the bucket if it became empty and the slot if it has no buckets left. Unknown slots or pairs
     * are ignored.
     */
    final void remove(@NonNull final Ad ad, @NonNull final ResourceListener listener) {
        final String slotKey = ad.contentParams.getId();
        synchronized (lock) {
            // get the registry in which ads for the ad slot will be stored
            AdSlot slot = slots.get(slotKey);
            if (slot == null) {
                return;
            }
            // remove the ad
            final String strHashCode = Integer.toString(System.identityHashCode(listener));
            synchronized (slot.lock) {
                final List<Registration> cbs = slot.entries.get(strHashCode);
                if (cbs != null) {
                    for (int i = 0; i < cbs.size(); ++i) {
                        final Registration cb = cbs.get(i);
                        if (ad.equals(cb.adRef.get()) && listener == cb.callbackRef.get()) {
                            cbs.remove(i);
                            break;
                        }
                    }
                    if (cbs.size() == 0) {
                        slot.entries.remove(strHashCode);
                    }
                }
            }
            if (slot.isEmpty()) {
                slots.remove(slotKey);
            }
        }
    }

    /**
     * Unknown slots give an empty list rather than null.
     */
    final List<ResourceListener> getCallbacks(final Ad ad) {
        final String slotKey = ad.contentParams.getId();
        synchronized (lock) {
            AdSlot slot = slots.get(slotKey);
            if (slot == null) {
                return new ArrayList<>();
            }
            return slot.collectCallbacks();
        }
    }

    /**
     * Slots whose highest state is ZERO, such as slots where every registration holds ZERO, are
     * left out of the result.
     */
    final Map<String, AdState> getMaxStates() {
        Map<String, AdState> out = new HashMap<>();
        synchronized (lock) {
            for (Map.Entry<String, AdSlot> entry : slots.entrySet()) {
                AdState max = entry.getValue().maxState();
                if (max != AdState.ZERO) {
                    out.put(entry.getKey(), max);
                }
            }
        }
        return out;
    }

    /**
     * Takes one ad per slot from its first registration; if that registration's ad was collected,
     * the slot is left out even when another registration still holds a live ad.
     */
    final Map<String, Ad> getAds() {
        Map<String, Ad> out = new HashMap<>();
        synchronized (lock) {
            for (Map.Entry<String, AdSlot> entry : slots.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    Registration s = entry.getValue().firstRegistration();
                    if (s != null) {
                        Ad ad = s.adRef.get();
                        if (ad != null) {
                            out.put(entry.getKey(), ad);
                        }
                    }

                }
            }
        }
        return out;
    }

}
