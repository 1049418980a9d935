/*
 * Tracks players through weak references, so registering does not keep a player alive, and counts
 * the active ones showing a given ad slot. Both methods are synchronized on the registry, and
 * cleared references are pruned only during a count.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ad.Ad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class PlayerRegistry {
    private List<WeakReference<AdHolder2>> players = new ArrayList<>();

    /**
     * 이 광고를 이용하고 있는 활성 플레이어의 수를 센다.
     */
    final synchronized int countActivePlayers(Ad ad) {
        int count = 0;
        boolean deadClean = false;
        // 이 광고를 이용하고 있는 플레이어의 수를 재어둔다.
        for (WeakReference<AdHolder2> ref : players) {
            AdHolder2 session = ref.get();
            if (session == null) {
                deadClean = true;
            } else if (session.isActive() && session.ad.slotId.equals(ad.slotId)) {
                count++;
            }
        }
        // dead list 가 있었으면 clean 한다.
        if (deadClean) {
            // The list is rebuilt rather than edited in place, which avoids removing elements
            // while iterating.
            List<WeakReference<AdHolder2>> newState = new ArrayList<>();
            for (WeakReference<AdHolder2> ref : players) {
                if (ref.get() != null) {
                    newState.add(ref);
                }
            }
            players = newState;
        }
        return count;
    }

    final synchronized void addPlayer(AdHolder2 session) {
        players.add(new WeakReference<>(session));
    }
}
