package ZenreZa;

/**
 * Static helpers for the engines' locks.
 */
public class HostNameResolver {
  /** Wakes every thread waiting on lock. */
  public static void notifyWaiters(Object lock) {
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /** Wakes every thread waiting on lock. */
  public static void signal(Object lock) {
    notifyWaiters(lock);
  }
}
