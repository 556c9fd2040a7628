/*
 * Holds one static pool of two daemon threads, each named cvp-task; get always returns that same
 * shared pool, so it never keeps the JVM alive.
 */
package kd.ai.cvp.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 视觉识别后台任务线程池
 */
public class ThreadUtils {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "cvp-task");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService get() {
        return POOL;
    }
}
