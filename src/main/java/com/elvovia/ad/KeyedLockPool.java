/*
 * Serializes jobs per string key: jobs with the same key run one at a time, while different keys
 * run in parallel. Each key maps to a reference-counted ReentrantLock that is created on first use
 * and removed when its last user finishes, so the map holds only keys in use.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

final class KeyedLockPool {

    static final class LockEntry {
        int refCount = 1;
        @NonNull final ReentrantLock lock = new ReentrantLock();
    }

    @NonNull private final HashMap<String, LockEntry> locks = new HashMap<>();

    final void runExclusive(@NonNull final String lockStr, @NonNull final Runnable fetcher)
            throws InterruptedException {

        LockEntry lockEntry;
        synchronized (locks) {
            if (locks.containsKey(lockStr)) {
                lockEntry = locks.get(lockStr);
                // The count rises under the map monitor before locking, so a finishing thread
                // cannot remove an entry another thread is waiting on.
                ++lockEntry.refCount;
            } else {
                lockEntry = new LockEntry();
                locks.put(lockStr, lockEntry);
            }
        }

        // synchronizedの外で呼べば、デッドロックしなくて済む
        try {
            lockEntry.lock.lockInterruptibly();
            fetcher.run();
        } catch (Throwable e) {
            // An interrupted lockInterruptibly leaves the lock unheld, so it is released only if
            // held.
            if (lockEntry.lock.isHeldByCurrentThread()) {
                lockEntry.lock.unlock();
            }
            synchronized (locks) {
                --lockEntry.refCount;
                if (lockEntry.refCount <= 0) {
                    locks.remove(lockStr);
                }
            }
            throw e;
        }

        lockEntry.lock.unlock();

        synchronized (locks) {
            --lockEntry.refCount;
            if (lockEntry.refCount <= 0) {
                locks.remove(lockStr);
            }
        }
    }
}
