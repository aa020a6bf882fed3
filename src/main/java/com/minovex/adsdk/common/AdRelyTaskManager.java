/*
 * Process-wide gate that holds Runnables for each key until the key is marked, then runs them.
 * Both methods change the set and the map only while holding the instance lock, and they run tasks
 * after releasing it. A task may therefore itself call dealTask or markTaskCanDeal without
 * blocking on the lock.
 */
package com.minovex.adsdk.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tasks that wait for a key. dealTask runs the task at once when its key is marked, otherwise it
 * waits; markTaskCanDeal marks the key and runs the waiting tasks in order. Both may be called
 * from any thread; tasks run on the thread that made them runnable.
 */
public class AdRelyTaskManager {
    private static final AdRelyTaskManager sInstance = new AdRelyTaskManager();

    private final Set<String> mMarkedKeys = new HashSet<>();
    private final Map<String, List<Runnable>> mWaitingTasks = new HashMap<>();

    private AdRelyTaskManager() {
    }

    public static AdRelyTaskManager getInstance() {
        return sInstance;
    }

    /**
     * A key is never unmarked, so once it is marked every later task for it runs inline on the
     * caller.
     */
    public void dealTask(String key, Runnable task) {
        synchronized (this) {
            if (!mMarkedKeys.contains(key)) {
                List<Runnable> tasks = mWaitingTasks.get(key);
                if (tasks == null) {
                    tasks = new ArrayList<>();
                    mWaitingTasks.put(key, tasks);
                }
                tasks.add(task);
                return;
            }
        }
        task.run();
    }

    public void markTaskCanDeal(String key) {
        List<Runnable> tasks;
        synchronized (this) {
            mMarkedKeys.add(key);
            // Removing the list under the lock hands it to this caller alone; a second mark of the
            // same key finds no list and runs nothing.
            tasks = mWaitingTasks.remove(key);
        }
        if (tasks != null) {
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }
}
