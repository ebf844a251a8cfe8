/*
 * A NetworkClient that adds a lock for protocol state and a stored firewall setting. Its helpers
 * set the remote host and port before connecting.
 */
package ZenreZa;

/**
 * A plain TCP client: connects to a host on the remote port, sends, and reads the replies line by
 * line as a NetworkClient.
 */
public class TcpClient extends NetworkClient {
  /** Guards the state of the protocol built on the client. */
  protected final Object stateLock = new Object();

  String currentQuery = "";

  /** Set by the owning component while it applies its defaults. */
  public boolean initializing = false;

  /**
   * Stays null until setFirewall stores a value; getFirewall returns it unchanged.
   */
  private FirewallSettings firewall = null;

  public TcpClient(Object listener, Object sync) {
    super(listener, sync);
  }

  /** Whether the owner's thread has a Looper; the engine delivers its events on its own threads. */
  public void setLooperAvailable(boolean value) {
  }

  public FirewallSettings getFirewall() {
    return firewall;
  }

  public void setFirewall(FirewallSettings value) throws ProtocolException {
    firewall = value;
  }

  /** Closes any current connection and connects to host on the remote port. */
  void connectTo(String host) throws ProtocolException {
    setRemoteHost(host);
    connect();
  }

  /** Connects to host on port, closing any current connection first. */
  public void connect(String host, int port) throws ProtocolException {
    // The port is set before connectTo so that connect() uses it together with the new host.
    setRemotePort(port);
    connectTo(host);
  }

  /** Ends the current operation by closing the connection. */
  public void interrupt() throws ProtocolException {
    disconnect(false, true);
  }
}
