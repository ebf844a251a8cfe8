/*
 * Sends and receives UDP datagrams. setActive(true) binds a socket and starts a daemon thread that
 * copies each packet and calls onDatagram under the shared lock; setActive(false) closes the
 * socket, which makes the blocked receive fail and the thread exit. Callers pump waitForEvent or
 * doEvents, which wait on that lock and raise any error recorded by the thread or by cancelAction.
 * setWaiting(true) opens a timeout window after which those calls fail with 201.
 */
package ZenreZa;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The UDP engine: a datagram socket on the local port, a receive thread that hands each
 * packet to the subclass under the lock, and sends to the remote host and port.
 */
public class DatagramClient extends SocketLayer {
  /** Seconds a wait may last after setWaiting(true); 0 means no limit. */
  protected int timeout = 60;
  /** Milliseconds per timeout unit. */
  protected int timeoutScale = 1000;

  /**
   * 0 lets the system choose a free port when the socket opens.
   */
  private int localPort = 0;
  private String remoteHost = "";
  private int remotePort = 0;
  private DatagramSocket socket = null;
  private boolean waiting = false;
  /**
   * When setWaiting(true) was last called; the timeout is measured from here.
   */
  private long waitStart = 0;

  public DatagramClient(Object listener, Object sync) {
    super(sync);
  }

  /** configure() reaches the subclasses' property overrides through this. */
  @Override
  protected String applyConfigProperty(ConfigEntry entry) throws ProtocolException {
    // Dispatch goes through property() so a subclass overrides that one hook and still reaches the
    // base handling with super.property.
    return property(entry);
  }

  protected String property(ConfigEntry entry) throws ProtocolException {
    return super.applyConfigProperty(entry);
  }

  public void setTimeout(int seconds) {
    timeout = seconds;
    timeoutScale = 1000;
  }

  public boolean isActive() {
    return socket != null;
  }

  /**
   * true opens the socket on the local port and starts the receive thread; false closes
   * it, which ends the thread.
   */
  public void setActive(boolean active) throws ProtocolException {
    synchronized (lock) {
      // A call with the current state does nothing, so a second true never opens a second socket.
      if (active == isActive()) return;
      if (!active) {
        socket.close();
        socket = null;
        // Wakes any waitForEvent so it returns promptly after the close.
        lock.notifyAll();
        return;
      }
      try {
        socket = new DatagramSocket(localPort);
      } catch (IOException e) {
        throw new ProtocolException(e);
      }
      // The thread keeps its own reference; comparing it with the field later tells a thread of a
      // closed socket from the current one.
      final DatagramSocket s = socket;
      Thread receiver = new Thread(new Runnable() {
        public void run() {
          receiveLoop(s);
        }
      }, "DatagramClient");
      // Daemon, so a thread blocked in receive never keeps the JVM running.
      receiver.setDaemon(true);
      receiver.start();
    }
  }

  private void receiveLoop(DatagramSocket s) {
    // One buffer is reused for every packet and is large enough for any UDP payload.
    byte[] buf = new byte[65535];
    while (true) {
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      try {
        s.receive(packet);
      } catch (IOException e) {
        synchronized (lock) {
          // A close by setActive(false) ends the loop quietly.
          if (s == socket) reportError(new ProtocolException(e));
          lock.notifyAll();
        }
        return;
      }
      // Copies just the received length, since buf is overwritten by the next receive.
      byte[] data = new byte[packet.getLength()];
      System.arraycopy(buf, packet.getOffset(), data, 0, data.length);
      synchronized (lock) {
        // A packet read just before a close or reopen is dropped rather than delivered for a
        // socket that is no longer current.
        if (s != socket) return;
        onDatagram(data, packet.getAddress().getHostAddress(), packet.getPort());
      }
    }
  }

  /** One event under two names: each packet arrives here and goes on to onPacket. */
  public void onDatagram(byte[] data, String sourceAddress, int sourcePort) {
    onPacket(data, sourceAddress, sourcePort);
  }

  public void onPacket(byte[] data, String sourceAddress, int sourcePort) {
  }

  /** The address the socket is bound to while active, else null. */
  public String getLocalHost() {
    DatagramSocket s = socket;
    return s != null ? s.getLocalAddress().getHostAddress() : null;
  }

  public void setLocalPort(int value) {
    localPort = value;
  }

  /** The port the socket is bound to while active, else the local port set (0 = any). */
  public int getLocalPort() {
    DatagramSocket s = socket;
    return s != null ? s.getLocalPort() : localPort;
  }

  /** A host name is kept as its address, the form in which packets report their source. */
  public void setRemoteHost(String value) throws ProtocolException {
    try {
      // The name is resolved here, so an unknown host fails when set; null or empty clears the
      // host.
      remoteHost = value == null || value.length() == 0 ? "" : InetAddress.getByName(value).getHostAddress();
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemotePort(int value) throws ProtocolException {
    remotePort = value;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public void send(byte[] data) throws ProtocolException {
    sendDatagram(data, 0, data.length);
  }

  public void sendDatagram(byte[] data, int offset, int length) throws ProtocolException {
    DatagramSocket s = socket;
    try {
      // The stored host is an address string, so getByName parses it rather than looking a name up
      // again.
      s.send(new DatagramPacket(data, offset, length, InetAddress.getByName(remoteHost), remotePort));
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }

  /** While waiting, waitFor and waitForEvent fail with 201 once the timeout has passed. */
  public void setWaiting(boolean value) {
    waiting = value;
    if (value) waitStart = System.currentTimeMillis();
  }

  public void waitFor(int ms) throws ProtocolException {
    waitForEvent(ms);
  }

  /** Waits on the lock up to ms milliseconds for the receive thread, then raises pending errors. */
  public void waitForEvent(int ms) throws ProtocolException {
    synchronized (lock) {
      // Example: timeout 60 with waitStart 10 seconds ago gives left = 50000 ms; when not waiting,
      // or with timeout 0, left is just ms.
      long left = waiting && timeout > 0 ? waitStart + (long) timeout * timeoutScale - System.currentTimeMillis() : ms;
      if (left > 0) {
        try {
          // Waits at least 1 ms, since wait(0) would block until notified with no limit.
          lock.wait(Math.max(1, Math.min(ms, left)));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      doEvents();
      // Runs after doEvents, so a pending error is raised before the timeout is checked.
      if (waiting && timeout > 0 && System.currentTimeMillis() - waitStart >= (long) timeout * timeoutScale) {
        // Cleared before throwing, so later waits have no timeout until setWaiting(true) is called
        // again.
        waiting = false;
        throw new ProtocolException(201, "Timeout.");
      }
    }
  }

  /** Packets are delivered by the receive thread; this raises an error recorded by cancelAction. */
  public void doEvents() throws ProtocolException {
    synchronized (lock) {
      throwPendingErrors();
    }
  }

  void beginAction() {
    setError(null);
  }

  void cancelAction() {
    synchronized (lock) {
      // Notifying wakes a waiting caller so its doEvents raises the cancel error at once.
      setError(new ProtocolException(0, "Action cancelled."));
      lock.notifyAll();
    }
  }

  void reset() throws ProtocolException {
    // Only closes the socket; the remote host and both ports stay as set.
    setActive(false);
  }
}
