package miui.provider.yellowpage.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the yellow page framework library's thread pool: one background thread that runs
 * the tasks in the order they are given.
 */
public class ThreadPool {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }
}
