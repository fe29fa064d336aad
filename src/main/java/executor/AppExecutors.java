/*
 * Holds two static executors for the life of the process: one that posts each task to a Handler on
 * the main Looper, and a cached pool for blocking work. executor() returns the main-thread
 * executor, while getExecutor() and getInstance() return the pool.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's two executors: one posting to the main thread, one background pool for blocking work.
 * The accessor names below are the ones callers use.
 */
public class AppExecutors {

    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Always posts, even when called on the main thread, so the task runs after the
            // current message rather than inline.
            handler.post(command);
        }
    };

    /**
     * A cached pool starts threads as demand needs and reuses idle ones, with no upper bound; it
     * is never shut down.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public static Executor mainThread() {
        return MAIN_THREAD;
    }

    public static Executor getMainThread() {
        return MAIN_THREAD;
    }

    public static Executor executor() {
        return MAIN_THREAD;
    }

    public static Executor background() {
        return BACKGROUND;
    }

    public static Executor backgroundExecutor() {
        return BACKGROUND;
    }

    public static Executor getBackgroundExecutor() {
        return BACKGROUND;
    }

    public static Executor getExecutor() {
        return BACKGROUND;
    }

    public static Executor getInstance() {
        return BACKGROUND;
    }
}
