/* Stand-in for the task runner of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.d.g;

/**
 * Runs the core's tasks. Each task runs at once on the calling thread; a task that throws is
 * logged and counted, and never reaches the caller.
 */
public final class i {

    private static final i INSTANCE = new i();

    private int done;
    private int failed;

    private i() {
    }

    public static i a() {
        return INSTANCE;
    }

    public void b(Runnable task) {
        if (task == null) {
            cn.jiguang.e.d.c("TaskRunner", "no task");
            return;
        }
        try {
            task.run();
            synchronized (this) {
                done++;
            }
        } catch (Throwable e) {
            synchronized (this) {
                failed++;
            }
            cn.jiguang.e.d.c("TaskRunner", task.getClass().getName() + " failed: " + e);
        }
    }

    public synchronized int tasksDone() {
        return done;
    }

    public synchronized int tasksFailed() {
        return failed;
    }
}
