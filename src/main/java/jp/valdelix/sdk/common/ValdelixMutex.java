/*
 * Runs a polling wait on a new thread, so the caller never blocks. The handler's canProceed() is
 * checked repeatedly. Its onFinish is called exactly once, on that new thread, with true or false.
 * Callers that share a lock object are serialized on it while they check and proceed.
 */
package jp.valdelix.sdk.common;

/**
 * Waits, on a thread of its own, until a condition holds.
 */
public class ValdelixMutex {
    /**
     * The condition is polled every 20 ms for up to 15 s, which is about 750 checks before giving
     * up.
     */
    private static final long TIMEOUT_MILLIS = 15000;
    private static final long POLL_MILLIS = 20;

    private ValdelixMutex() {
    }

    /**
     * Polls handler.canProceed() and calls handler.onFinish(true) once it holds, or
     * handler.onFinish(false) after the timeout. With a lock, the check and the call that follows it
     * are made holding that lock, so that waiters on the same lock go one at a time.
     */
    public static void waitFor(final Object lock, final MutexCheckHandler handler) {
        new Thread("ValdelixMutex") {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
                // With no lock, the handler itself is the monitor, so only waits on the same
                // handler exclude each other.
                Object monitor = lock != null ? lock : handler;
                while (true) {
                    synchronized (monitor) {
                        if (handler.canProceed()) {
                            handler.onFinish(true);
                            return;
                        }
                    }
                    // The deadline is tested after the condition, so a condition that holds at the
                    // last poll still wins. The false result is delivered outside the lock.
                    if (System.currentTimeMillis() > deadline) {
                        handler.onFinish(false);
                        return;
                    }
                    try {
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        // An interrupt is treated like a timeout: the handler still gets exactly
                        // one onFinish, with false.
                        handler.onFinish(false);
                        return;
                    }
                }
            }
        }.start();
    }
}
