/*
 * Hands out commit ids under one lock and reads the starting value from the database lazily, so
 * Database must be initialised before the first call.
 */
package com.drarania.learningsanalyze.inner;

import com.drarania.learningsanalyze.repository.database.Database;

/**
 * The commit-id counter. Each property snapshot takes a new id, and each event keeps the id that
 * was current when it was added. The counter lives in the store itself: on first use it starts
 * from the largest id a stored row holds, and the newest snapshot of each kind is never purged,
 * so it only grows across restarts.
 */
public class PackageManager {
    /**
     * -1 means not read yet; ids from the store are 0 or more.
     */
    private long currentCommitId = -1;

    private PackageManager() {

    }

    private static class InstanceHolder {
        private static final PackageManager INSTANCE = new PackageManager();
    }

    public static PackageManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void updateCurrentCommitId() {
        // Goes through getCurrentCommitId so that the first call loads the stored maximum: with an
        // empty store it reads 0, and the first new id is 1. synchronized keeps the read and the
        // increment together, so two threads never get the same id.
        currentCommitId = getCurrentCommitId() + 1;
    }

    public synchronized long getCurrentCommitId() {
        if (currentCommitId < 0) {
            currentCommitId = Database.getInstance().getDao().queryMaxCommitId();
        }
        return currentCommitId;
    }
}
