/*
 * Runs submitted Runnables on one lazily created fixed-size thread pool with an unbounded queue,
 * so execute never blocks and extra work waits in order.
 */
package com.obvinia.android.service;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommandProcessor {

    /**
     * Only the single constructor call adjusts this: 8 cores give 6 threads, 3 or 2 cores give 1,
     * and 1 stays 1.
     */
    private static int poolSize = Runtime.getRuntime().availableProcessors();

    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;

    private static CommandProcessor instance = null;
    private LinkedBlockingQueue<Runnable> queue;
    private ThreadPoolExecutor executor;

    private CommandProcessor() {
        this.queue = new LinkedBlockingQueue<>();

        // Leave two cores free when there are more than two
        if (poolSize > 2) {
            poolSize -= 2;
        } else if (poolSize == 2) {
            poolSize = 1;
        }
        this.executor = new ThreadPoolExecutor(poolSize, poolSize, 1, TIMEOUT_UNIT, queue);
    }

    private synchronized static CommandProcessor getInstance() {
        if (instance == null) {
            instance = new CommandProcessor();
        }
        return instance;
    }

    /**
     * getInstance must run first, since the log line reads the static instance it creates.
     */
    public static void execute(Runnable command) {
        getInstance().executor.execute(command);
        Log.d("CommandProcessor", "queue depth: " + instance.queue.size());
    }

}
