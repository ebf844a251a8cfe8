/*
 * Wraps monitor wait and notify, which must run while the lock's monitor is held, and reads local
 * and remote socket addresses as text.
 */
package ZenreZa;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Static helpers for the engines' locks and sockets.
 */
public class HostNameResolver {
  /** Wakes every thread waiting on lock. */
  public static void notifyWaiters(Object lock) {
    // notifyAll and wait throw IllegalMonitorStateException unless the calling thread holds the
    // lock's monitor, which is why both sit in synchronized blocks.
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /** Waits on lock up to ms milliseconds, 0 without limit; an interrupt ends the wait. */
  public static void waitOn(Object lock, int ms) {
    synchronized (lock) {
      try {
        // A negative ms makes wait throw IllegalArgumentException.
        lock.wait(ms);
      }
      catch (InterruptedException ignored) {
      }
    }
  }

  /** The port a server socket is bound to, -1 when it is not bound. */
  public static int localPort(ServerSocket s) {
    // getLocalPort itself returns -1 for an unbound socket, and a null socket also gives -1.
    return s == null ? -1 : s.getLocalPort();
  }

  /** The address a server socket is bound to, "" when it is not bound. */
  public static String localHost(ServerSocket s) {
    InetAddress address = s == null ? null : s.getInetAddress();
    return address == null ? "" : address.getHostAddress();
  }

  /** The address of this machine, "" when it cannot be found. */
  public static String localHostName() {
    try {
      // Returns the textual IP address, not a host name.
      return InetAddress.getLocalHost().getHostAddress();
    }
    catch (UnknownHostException e) {
      return "";
    }
  }

  /** The remote address of a connected socket. */
  public static String getHost(Socket s) {
    return s.getInetAddress().getHostAddress();
  }

  /** The remote port of a connected socket. */
  public static int getPort(Socket s) {
    return s.getPort();
  }
}
