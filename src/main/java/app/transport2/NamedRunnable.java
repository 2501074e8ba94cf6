/*
 * Runs a subclass's task under a thread name that is built once in the constructor from a format
 * and arguments.
 */
package app.transport2;

import okhttp3.internal.Util;

public abstract class NamedRunnable implements Runnable {
    protected final String threadName;

    public NamedRunnable(String format, Object... args) {
        this.threadName = Util.format(format,args);
    }

    protected abstract void runTask();

    @Override
    public final void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(this.threadName);

        try {
            this.runTask();

        } finally {
            // Runs in finally, so the caller's thread name comes back even when runTask throws.
            Thread.currentThread().setName(oldName);
        }
    }
}
