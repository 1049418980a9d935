/*
 * Pairs a list of fetch tasks with a list of names, both starting empty.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

final class ResourceLists {
    final List<FetchTask> items = new ArrayList<>();
    final List<String> names = new ArrayList<>();
}
