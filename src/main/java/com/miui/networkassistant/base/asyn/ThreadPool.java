package com.miui.networkassistant.base.asyn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work off the caller's thread on one shared pool of worker threads. */
public class ThreadPool {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
