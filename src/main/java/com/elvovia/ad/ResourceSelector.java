/*
 * Chooses, from the registry and the current tasks, which tasks to stop and which ads to schedule.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.util.List;

interface ResourceSelector {

    @NonNull
    ResourceLists select(@NonNull final AdRegistry cache,
                         @NonNull List<FetchTask> taskSet);

}
