// Stand-in for the app runtime that loads this module: its pool of background threads.
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final ThreadPool sSelf = new ThreadPool();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ThreadPool self() {
        return sSelf;
    }

    public void addThreadTask(Runnable task) {
        mExecutor.execute(task);
    }
}
