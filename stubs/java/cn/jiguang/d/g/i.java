/* Stand-in for the task runner of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.d.g;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the core's tasks on one background (daemon) thread, one after another in the order they
 * were handed in; the caller does not wait. A task that throws is logged and counted, and never
 * reaches the caller or stops the tasks after it.
 */
public final class i {

    private static final i INSTANCE = new i();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "jcore-tasks");
            t.setDaemon(true);
            return t;
        }
    });

    private int done;
    private int failed;

    private i() {
    }

    public static i a() {
        return INSTANCE;
    }

    public void b(final Runnable task) {
        if (task == null) {
            cn.jiguang.e.d.c("TaskRunner", "no task");
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                    synchronized (i.this) {
                        done++;
                    }
                } catch (Throwable e) {
                    synchronized (i.this) {
                        failed++;
                    }
                    cn.jiguang.e.d.c("TaskRunner", task.getClass().getName() + " failed: " + e);
                }
            }
        });
    }

    public synchronized int tasksDone() {
        return done;
    }

    public synchronized int tasksFailed() {
        return failed;
    }
}
