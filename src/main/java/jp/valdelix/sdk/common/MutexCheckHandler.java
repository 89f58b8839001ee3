package jp.valdelix.sdk.common;

/**
 * What ValdelixMutex.waitFor waits for, and what it does then.
 */
public interface MutexCheckHandler {
    /**
     * Whether the awaited condition holds.
     */
    boolean canProceed();

    /**
     * Called once: true when the condition held, false when the wait gave up.
     */
    void onFinish(boolean success);
}
