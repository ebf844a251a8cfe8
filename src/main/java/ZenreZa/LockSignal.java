package ZenreZa;

/**
 * Wakes the threads that wait on a client's lock.
 */
class LockSignal {
    static void wake(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
