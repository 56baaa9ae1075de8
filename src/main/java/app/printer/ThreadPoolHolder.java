/*
 * Lazily creates two single-thread executors behind static getters; FileLogger queues its
 * initialisation and writes on the primary one, so those tasks run one at a time in submission
 * order. Each getter uses double-checked locking on a volatile field, so only one Pool is built
 * per getter even when first calls race.
 */
package app.printer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class ThreadPoolHolder {

    private final static ThreadPoolHolder INSTANCE = new ThreadPoolHolder();

    private ThreadPoolHolder() {
    }

    private static volatile Pool primaryPool;

    public static Pool getPrimaryPool() {
        if (primaryPool == null) {
            synchronized (Pool.class) {
                if (primaryPool == null) {
                    primaryPool = new Pool(INSTANCE, 1);
                }
            }
        }
        return primaryPool;
    }

    private static volatile Pool secondaryPool;

    public static Pool getSecondaryPool() {
        if (secondaryPool == null) {
            synchronized (ThreadPoolHolder.class) {
                if (secondaryPool == null) {
                    secondaryPool = new Pool(INSTANCE, 1);
                }
            }
        }
        return secondaryPool;
    }

    public static class Pool {

        private final ExecutorService executor;
        public ThreadPoolHolder owner;

        public Pool(ThreadPoolHolder owner, int maxThreads) {
            this.owner = owner;
            // A maxThreads of 1 or less, which both getters pass, gives a single worker thread;
            // larger values give a fixed pool.
            if (maxThreads <= 1) {
                executor = Executors.newSingleThreadExecutor();
            } else {
                executor = Executors.newFixedThreadPool(maxThreads);
            }
        }

        public <T> Future<T> submit(Callable<T> task) {
            // submit hands back a Future for the task's result, while execute returns nothing.
            return executor.submit(task);
        }

        public void execute(Runnable task) {
            executor.execute(task);
        }
    }
}
