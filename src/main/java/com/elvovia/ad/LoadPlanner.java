/*
 * Splits fetch tasks using each ad's highest state from the registry, aiming for five PLAYING ads
 * and at most one LOADED or WARMING_UP ad. Tasks for ads with no state or ZERO go straight into
 * items. Extra playing or ready tasks are moved from the working queue into items. When counts
 * fall short, ids of ads that have no task are added to names. The helpers pick in iteration order
 * and stop once they reach the requested count.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class LoadPlanner implements ResourceSelector {
    /**
     * Returns up to size tasks in list order whose ad is PLAYING; ads missing from states are
     * skipped.
     */
    private static Collection<FetchTask> selectPlaying(
            List<FetchTask> list, Map<String, AdState> states, int size) {
        final List<FetchTask> result = new ArrayList<>();
        for (FetchTask t : list) {
            final AdState s = states.get(t.ad.contentParams.getId());
            if (s == null || s != AdState.PLAYING) {
                continue;
            }
            result.add(t);
            if (result.size() >= size) {
                break;
            }
        }
        return result;
    }

    /**
     * Any known state other than PLAYING qualifies, not only the ready ones.
     */
    private static Collection<FetchTask> selectNotPlaying(
            List<FetchTask> list, Map<String, AdState> states, int size) {
        final List<FetchTask> result = new ArrayList<>();
        for (FetchTask t : list) {
            final AdState s = states.get(t.ad.contentParams.getId());
            if (s == null || s == AdState.PLAYING) {
                continue;
            }
            result.add(t);
            if (result.size() >= size) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns up to size ids of PLAYING ads that no task in taskList covers, in the map's
     * iteration order.
     */
    private static Collection<String> selectPlayingKeys(
            List<FetchTask> taskList,
            Map<String, AdState> states,
            int size) {
        final List<String> taskIds = new ArrayList<>();
        for (FetchTask task : taskList) {
            taskIds.add(task.ad.contentParams.getId());
        }
        final List<String> result = new ArrayList<>();
        for (Map.Entry<String, AdState> x : states.entrySet()) {
            if (taskIds.contains(x.getKey())) {
                // already covered by a pending task
                continue;
            }
            if (x.getValue() != AdState.PLAYING) {
                continue;
            }
            result.add(x.getKey());
            if (result.size() >= size) {
                break;
            }
        }
        return result;
    }

    /**
     * Same as selectPlayingKeys, but it matches LOADED or WARMING_UP ads.
     */
    private static Collection<String> selectReadyKeys(
            List<FetchTask> taskList,
            Map<String, AdState> states,
            int size) {
        final List<String> taskIds = new ArrayList<>();
        for (FetchTask task : taskList) {
            taskIds.add(task.ad.contentParams.getId());
        }
        final List<String> result = new ArrayList<>();
        for (Map.Entry<String, AdState> x : states.entrySet()) {
            if (taskIds.contains(x.getKey())) {
                // already covered by a pending task
                continue;
            }
            if (x.getValue() != AdState.LOADED && x.getValue() != AdState.WARMING_UP) {
                continue;
            }
            result.add(x.getKey());
            if (result.size() >= size) {
                break;
            }
        }
        return result;
    }

    @Override
    public final ResourceLists select(AdRegistry registry, final List<FetchTask> list) {
        // Aims for at most 5 playing entries and at most one
        // warming-up or loaded entry.
        final Map<String, AdState> states = registry.getMaxStates();

        final ResourceLists r = new ResourceLists();

        // q is a copy, so removing from it does not disturb the loop over list; after the loop it
        // holds only tasks with a known non-ZERO state.
        final List<FetchTask> q = new ArrayList<>(list);
        int preLoad = 0;
        int preWarm = 0;

        for (FetchTask t : list) {
            AdState state = states.get(t.ad.contentParams.getId());
            if (state == null || state == AdState.ZERO) {
                // not yet visited.
                r.items.add(t);
                q.remove(t);
                continue;
            }

            // Other states are counted in neither total.
            switch (state) {
                case PLAYING:
                    preLoad++;
                    break;
                case WARMING_UP:
                case LOADED:
                    preWarm++;
                    break;
            }
        }

        // With 7 playing tasks, 2 of them move from q to items, which leaves preLoad at 5.
        if (preLoad > 5) {
            final Collection<FetchTask> bye =
                    selectPlaying(q, states, preLoad - 5);
            q.removeAll(bye);
            r.items.addAll(bye);
            preLoad -= bye.size();
        }

        // With 3 playing tasks, up to 2 ids of task-less playing ads are added; preLoad stays
        // below 5 if fewer exist.
        if (preLoad < 5) {
            final Collection<String> bye =
                    selectPlayingKeys(q, states, 5 - preLoad);
            r.names.addAll(bye);
            preLoad += bye.size();
        }

        // This is 1 while preLoad is under 5 and 0 at 5. For example, min(5 - 5, 1) = 0, so every
        // ready task is moved out.
        final int goodPreWarm = Math.min(5 - preLoad, 1);

        // With preWarm 3 and goodPreWarm 1, two non-PLAYING tasks move from q to items.
        if (preWarm > goodPreWarm) {
            final Collection<FetchTask> bye = selectNotPlaying(q, states, preWarm - goodPreWarm);
            q.removeAll(bye);
            r.items.addAll(bye);
            preWarm -= bye.size();
        }

        // With preWarm 0 and goodPreWarm 1, one id of a loaded or warming-up ad that has no task
        // is added to names.
        if (preWarm < goodPreWarm) {
            final Collection<String> bye = selectReadyKeys(q, states, goodPreWarm - preWarm);
            r.names.addAll(bye);
            preWarm += bye.size();
        }

        return r;
    }

}
