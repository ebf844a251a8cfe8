/*
 * Either connects by itself (connect) or takes over a socket (attachSocket, then setConnected),
 * optionally starting TLS through SslConnection, and runs one daemon Reader thread per stream.
 * Socket, output, reader, connected, busy, inRequest and pendingError are shared with the reader
 * and guarded by lock; closed tears them down and fires onDisconnected. Requests are bracketed by
 * beginRequest and endAction; a waiting caller marks the wait with setWaiting and loops on
 * pumpEvents or pollTransfer, which end the wait on close or timeout and leave the error for
 * throwPendingError. getAuthToken builds NTLM tokens for the mail clients.
 */
package ZenreZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The TCP connection engine. A reader thread takes the input of the connection and hands it to
 * onData under lock: in line mode one line at a time without its EOL, otherwise in raw chunks.
 * While a request runs (beginRequest to endAction), a line is only handed on while the client is
 * busy waiting for one, so no line overwrites one not yet taken. Waiters on lock are woken after
 * every event.
 */
public class BaseClient extends SocketLayer {
  /**
   * The error of the current request; closed and pumpEvents only fill it when empty, so the first
   * error wins, and throwPendingError clears it as it throws.
   */
  ProtocolException pendingError = null;

  /**
   * The start mode the current connection was opened with, copied from startMode by
   * updateConnectStartMode at each connect.
   */
  int connectStartMode = 0;

  int requestType = 0;

  /** The configured SSL start mode: 0 automatic, 1 implicit, 2 explicit, 3 none. */
  int startMode = 3;

  /** The TLS layer of the connection; see getSsl. */
  private SslConnection ssl = null;

  protected String localHost = "";

  protected int localPort = 0;

  protected String remoteHost = "";

  protected int remotePort = 0;

  private Socket socket;

  private OutputStream output = null;

  /** The current reader thread; a reader that is no longer current drops its input. */
  private Thread reader = null;

  /**
   * Volatile so isConnected and isBusy can read these without taking lock while the reader changes
   * them under it.
   */
  private volatile boolean connected = false;

  private volatile boolean busy = false;

  /**
   * Set between beginRequest and endAction; together with line mode it makes deliver hold each
   * line until busy is set.
   */
  private boolean inRequest = false;

  private boolean lineMode = false;

  /**
   * The terminator the reader splits lines on; an empty one makes line mode hand on raw chunks.
   */
  private byte[] eol = CRLF_BYTES;

  /** In seconds; 0 waits without limit. */
  private int timeout = 0;

  /**
   * Start of the timeout count; pumpEvents compares the time since it with timeout * 1000 ms.
   */
  private long waitStart = System.currentTimeMillis();

  /**
   * Read by each Reader when it starts, so a change only affects readers started later.
   */
  private int bufferSize = 2048;

  private boolean closeStreams = false;

  BaseClient(Object listener, Socket socket, Object sync) {
    super(sync);
    this.socket = socket;
  }

  BaseClient(Object listener, Object sync) {
    this(listener, null, sync);
  }

  @Override
  protected String applyConfigProperty(ConfigEntry entry) throws ProtocolException {
    return property(entry);
  }

  /** The configuration hook of the engines; unknown keys go to ComponentBase. */
  protected String property(ConfigEntry entry) throws ProtocolException {
    return super.applyConfigProperty(entry);
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int seconds) throws ProtocolException {
    timeout = seconds;
  }

  public void setLineMode(boolean value) {
    lineMode = value;
  }

  public byte[] getEol() {
    return eol;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  boolean shouldCloseStreams() {
    return closeStreams;
  }

  /** The keep-alive of the connection's socket, applied when the connection starts. */
  static class KeepAlive {
    private boolean enabled = false;

    public void setEnabled(boolean value) {
      enabled = value;
    }
  }

  final KeepAlive settings = new KeepAlive();

  /** The SSL start a listener has made on its connection: 0 none yet. */
  int startState = 0;

  /** Whether a listener needs a certificate in certMode 1 before it listens. */
  boolean certRequired = false;

  private int certMode = 0;

  private CertificateEntry certificate = null;

  /** While false the reader holds the input back. */
  private boolean acceptData = true;

  int getCertMode() {
    return certMode;
  }

  CertificateEntry getCertificate() {
    return certificate;
  }

  /** Runs onSetup, with true the first time. */
  void initialize() throws ProtocolException {
    // If onSetup throws, initialized stays unset and the next call passes true again.
    onSetup(!initialized);
    initialized = true;
  }

  /** Restarts the timeout count for the transfer of a request. */
  void initTransfer() {
    setWaitTime(0);
  }

  void setPendingError(ProtocolException ex) {
    synchronized (lock) {
      pendingError = ex;
    }
  }

  /** Hands an exception met outside a request to onException. */
  void handleError(Exception e) {
    onException(e);
  }

  void setAcceptData(boolean value) {
    synchronized (lock) {
      acceptData = value;
      // Wakes readers blocked in deliver so they recheck acceptData.
      lock.notifyAll();
    }
  }

  /** Marks whether the client waits to accept a connection; the engine keeps no such state. */
  void setAccepting(boolean value) {
  }

  /** Takes over a connected socket; setConnected(true) then starts the connection on it. */
  void attachSocket(Socket s) {
    synchronized (lock) {
      socket = s;
    }
  }

  void setConnected(boolean value) throws ProtocolException {
    setConnected(value, true);
  }

  /**
   * True starts the connection, on an attached socket that is still open or else to
   * remoteHost:remotePort; false closes it as disconnect(false, fullClose).
   */
  void setConnected(boolean value, boolean fullClose) throws ProtocolException {
    if (!value) {
      disconnect(false, fullClose);
      return;
    }
    boolean attached;
    synchronized (lock) {
      if (connected)
        return;
      // Only an open, connected socket is reused; anything else makes connect dial
      // remoteHost:remotePort.
      attached = socket != null && !socket.isClosed() && socket.isConnected();
      if (attached) {
        try {
          output = socket.getOutputStream();
        }
        catch (IOException e) {
          throw new ProtocolException(e);
        }
        connected = true;
        onConnected(0, "OK");
        // onConnected may have started TLS, with a reader of its own, or closed the connection.
        if (connected && reader == null) {
          reader = new Reader(socket);
          reader.start();
        }
      }
    }
    // Called outside lock; connect takes lock itself only once the socket is open.
    if (!attached)
      connect();
    try {
      // Applied on both paths; a failure to set keep-alive is ignored.
      socket.setKeepAlive(settings.enabled);
    }
    catch (IOException ignored) {
    }
  }

  void transmit(byte[] data) throws ProtocolException {
    writeData(data, 1);
  }

  public void send(byte[] data, int offset, int length, int dataSync) throws ProtocolException {
    writeDataRange(data, offset, length, dataSync);
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemoteHost(String host) throws ProtocolException {
    remoteHost = ByteUtil.nullToEmpty(host);
  }

  public int getRemotePort() {
    return remotePort;
  }

  public void setRemotePort(int port) throws ProtocolException {
    remotePort = port;
  }

  /** While connected, the address of the local end of the connection. */
  public String getLocalHost() {
    // While connected the socket's actual local address is reported instead of the configured one.
    synchronized (lock) {
      return connected ? socket.getLocalAddress().getHostAddress() : localHost;
    }
  }

  public void setLocalHost(String host) throws ProtocolException {
    localHost = ByteUtil.nullToEmpty(host);
  }

  public int getLocalPort() {
    synchronized (lock) {
      return connected ? socket.getLocalPort() : localPort;
    }
  }

  public void setLocalPort(int port) throws ProtocolException {
    localPort = port;
  }

  public boolean isConnected() {
    return connected;
  }

  /** Sets connectStartMode, the SSL start mode of the next connection, from the settings. */
  void updateConnectStartMode() {
    connectStartMode = startMode;
  }

  int getStartMode() {
    return startMode;
  }

  /**
   * Opens the connection to remoteHost:remotePort, closing any current one first. A connection
   * that fails or times out is reported through onConnected and thrown.
   */
  void connect() throws ProtocolException {
    // A live connection is fully closed first, so onDisconnected fires before the new attempt.
    if (connected)
      disconnect(false, true);
    updateConnectStartMode();
    Socket s = new Socket();
    ProtocolException failure = null;
    Socket stream = s;
    try {
      InetAddress address = InetAddress.getByName(remoteHost);
      onConnectionStatus("RemoteHostResolved", 0, "OK", address.getHostAddress());
      // Binds only when a local address or port is set; an empty localHost passes null, the
      // wildcard address.
      if (localHost.length() > 0 || localPort > 0)
        s.bind(new InetSocketAddress(localHost.length() > 0 ? InetAddress.getByName(localHost) : null, localPort));
      // A timeout of 0 becomes a connect timeout of 0, which waits without limit; timeout 30
      // allows 30000 ms.
      s.connect(new InetSocketAddress(address, remotePort), timeout * 1000);
      // A connection that may start TLS later has a reader that polls, so that startHandshake
      // can take the input over from it (the mail clients connect in mode 3 and start it).
      if (connectStartMode != 1 && startMode != 3)
        s.setSoTimeout(100);
      else if (connectStartMode == 1)
        stream = startTls(s);
    }
    catch (SocketTimeoutException e) {
      // 201 is the same timeout code pumpEvents records for a busy wait.
      failure = new ProtocolException(e, 201, "Timeout.");
    }
    catch (IOException e) {
      // Refused, unreachable or unresolved: a nonzero status, since 0 tells onConnected it worked.
      failure = new ProtocolException(e, 32001, ProtocolException.describe(e));
    }
    catch (ProtocolException e) {
      failure = e;
    }
    synchronized (lock) {
      if (failure == null) {
        try {
          // Output comes from stream, the TLS socket after an implicit start, while the socket
          // field keeps the plain socket s.
          output = stream.getOutputStream();
        }
        catch (IOException e) {
          failure = new ProtocolException(e);
        }
      }
      if (failure != null) {
        // A failure closes the plain socket, gives onConnected the nonzero code and throws the
        // same exception, so no reader is started.
        closeQuietly(s);
        onConnected(failure.getCode(), failure.getMessage());
        throw failure;
      }
      socket = s;
      connected = true;
      onConnected(0, "OK");
      // The reader reads from stream, so after an implicit TLS start it receives decrypted input.
      reader = new Reader(stream);
      reader.start();
    }
  }

  /** The TLS layer, made on first use; what is set on it holds for each TLS start. */
  SslConnection getSsl() throws ProtocolException {
    if (ssl == null) {
      try {
        ssl = new SslConnection(this, lock);
      }
      catch (Exception e) {
        throw new ProtocolException(e);
      }
    }
    return ssl;
  }

  /** Runs the TLS handshake as client over the socket and gives the TLS socket. */
  private Socket startTls(Socket plain) throws ProtocolException {
    SslConnection layer = getSsl();
    layer.prepare();
    layer.initTrustManagers();
    return layer.connect(plain, true, true, false, false);
  }

  /**
   * Starts TLS on the open connection, as a protocol asks for it after its STARTTLS command: the
   * plain reader is let go first, so that it takes none of the handshake. A failure closes the
   * connection.
   */
  void startHandshake() throws ProtocolException {
    Thread plain;
    synchronized (lock) {
      plain = reader;
      // Clearing reader makes the old Reader throw InterruptedException at its next timed-out read
      // or deliver and exit without closing the connection.
      reader = null;
      lock.notifyAll();
    }
    try {
      // No reader yet when TLS starts from onConnected on an attached socket.
      if (plain != null)
        plain.join();
      // Drops the polling read timeout before the handshake runs over this socket.
      socket.setSoTimeout(0);
      Socket s = startTls(socket);
      synchronized (lock) {
        output = s.getOutputStream();
        // The TLS socket replaces output and reader, while the socket field keeps the plain
        // socket.
        reader = new Reader(s);
        reader.start();
      }
    }
    catch (Exception e) {
      ProtocolException failure = new ProtocolException(e);
      synchronized (lock) {
        // closed records the failure as pendingError when none is set and reports it through
        // onDisconnected.
        closed(failure);
      }
      throw failure;
    }
  }

  /**
   * Closes the connection; without fullClose only the sending side is shut, and the reader goes
   * on until the peer closes.
   */
  void disconnect(boolean beforeTimeout, boolean fullClose) throws ProtocolException {
    synchronized (lock) {
      if (!connected)
        return;
      if (!fullClose) {
        try {
          // Half-close: connected stays true and the reader runs until the peer closes, and its
          // end of input then calls closed.
          socket.shutdownOutput();
          return;
        }
        catch (IOException e) {
          // the socket is closed below
        }
      }
      closed(null);
    }
  }

  /** Ends any connection and clears the request state. */
  void reset() {
    synchronized (lock) {
      if (connected)
        closed(null);
      pendingError = null;
      inRequest = false;
      busy = false;
    }
  }

  /**
   * Runs with lock held. Clearing reader first means the running Reader finds itself replaced and
   * never calls closed a second time.
   */
  private void closed(Exception failure) {
    reader = null;
    connected = false;
    output = null;
    closeQuietly(socket);
    // An error recorded earlier in the request is kept; the connection failure only becomes
    // pendingError when none was.
    if (failure != null && pendingError == null)
      pendingError = new ProtocolException(failure);
    // Ends any busy wait, so pumpEvents and pollTransfer see the close.
    setBusy(false);
    if (failure != null)
      onDisconnected(pendingError.getCode(), pendingError.getMessage());
    else
      onDisconnected(0, "OK");
  }

  private static void closeQuietly(Socket s) {
    try {
      if (s != null)
        s.close();
    }
    catch (IOException ignored) {
    }
  }

  /** Starts a request: clears the error of the last one and paces the input of this one. */
  void beginRequest() {
    synchronized (lock) {
      // Clearing here keeps an error from the last request from being thrown in this one.
      pendingError = null;
      inRequest = true;
    }
  }

  /** Ends a request; the input flows freely again. */
  void endAction() {
    synchronized (lock) {
      inRequest = false;
      busy = false;
      lock.notifyAll();
    }
  }

  public boolean isBusy() {
    return busy;
  }

  void setBusy(boolean value) {
    synchronized (lock) {
      busy = value;
      lock.notifyAll();
    }
  }

  /** Sets the time already waited, in milliseconds; the timeout counts from there. */
  void setWaitTime(int ms) {
    waitStart = System.currentTimeMillis() - ms;
  }

  /**
   * Marks a blocking wait. Starting one restarts the timeout count; ending one with throwError
   * throws any error recorded meanwhile.
   */
  void setWaiting(boolean waiting, boolean throwError) throws ProtocolException {
    synchronized (lock) {
      if (waiting)
        setWaitTime(0);
      else if (throwError)
        throwPendingError();
    }
  }

  /**
   * Waits a moment for events. A busy wait ends when the connection is closed, and past the
   * timeout with error 201.
   */
  @Override
  public void pumpEvents() throws ProtocolException {
    synchronized (lock) {
      // super.pumpEvents runs with lock held.
      super.pumpEvents();
      // A wait on a closed connection ends at once; pendingError then tells why, or pollTransfer
      // reports the close.
      if (busy && !connected)
        setBusy(false);
      else if (busy && timeout > 0 && System.currentTimeMillis() - waitStart >= timeout * 1000L) {
        if (pendingError == null)
          pendingError = new ProtocolException(201, "Timeout.");
        setBusy(false);
      }
    }
  }

  void throwPendingError() throws ProtocolException {
    synchronized (lock) {
      // Cleared before the throw, so an error is thrown only once.
      ProtocolException ex = pendingError;
      pendingError = null;
      if (ex != null)
        throw ex;
    }
  }

  public void send(byte[] data) throws ProtocolException {
    writeData(data, 1);
  }

  void writeData(byte[] data, int dataSync) throws ProtocolException {
    writeDataRange(data, 0, data.length, dataSync);
  }

  /** Writes to the connection. Unless dataSync is 1 the bytes are also counted by onDataReceived. */
  void writeDataRange(byte[] data, int offset, int length, int dataSync) throws ProtocolException {
    // Output is read once without lock; null means not connected or already closed, giving error
    // 32000.
    OutputStream out = output;
    if (out == null)
      throw new ProtocolException(32000, "Connection closed.");
    try {
      out.write(data, offset, length);
      out.flush();
    }
    catch (IOException e) {
      throw new ProtocolException(e);
    }
    // Any dataSync other than 1 reports a copy of just the written range through onDataReceived.
    if (dataSync != 1) {
      byte[] sent = new byte[length];
      System.arraycopy(data, offset, sent, 0, length);
      onDataReceived(length, sent);
    }
  }

  private class Reader extends Thread {
    private final Socket source;

    Reader(Socket source) {
      super("BaseClient reader");
      setDaemon(true);
      this.source = source;
    }

    @Override
    public void run() {
      ByteBuilder pending = new ByteBuilder();
      Exception failure = null;
      try {
        InputStream in = source.getInputStream();
        byte[] buf = new byte[getBufferSize()];
        int n;
        while ((n = read(in, buf)) != -1) {
          // Raw mode, or line mode with an empty EOL, hands each read on exactly as it came.
          if (!lineMode || eol.length == 0) {
            byte[] chunk = new byte[n];
            System.arraycopy(buf, 0, chunk, 0, n);
            deliver(chunk, false);
            continue;
          }
          pending.append(buf, 0, n);
          int end;
          // Every complete line is cut out without its EOL and the rest waits in pending; pending
          // "AB\r\nC" gives the line "AB" and keeps "C".
          while ((end = pending.indexOf(eol)) != -1) {
            byte[] line = new byte[end];
            System.arraycopy(pending.rawBytes(), 0, line, 0, end);
            pending.remove(0, end + eol.length);
            deliver(line, true);
          }
        }
        // The input ended: a last line without its EOL is still a line.
        if (pending.length() > 0)
          deliver(pending.toByteArray(), true);
      }
      catch (IOException e) {
        // A read failure, including a socket closed by this client, is reported through closed.
        failure = e;
      }
      catch (InterruptedException e) {
        // Interrupted means this reader was replaced; it leaves the connection to its successor.
        return;
      }
      // End of input closes with status 0, but only the current reader closes at all.
      synchronized (lock) {
        if (reader == this)
          closed(failure);
      }
    }

    /** A read that times out is tried again until this reader is let go. */
    private int read(InputStream in, byte[] buf) throws IOException, InterruptedException {
      while (true) {
        try {
          return in.read(buf);
        }
        catch (SocketTimeoutException e) {
          synchronized (lock) {
            // A poll timeout is only a chance to exit: the read is retried unless this reader was
            // replaced.
            if (reader != this)
              throw new InterruptedException();
          }
        }
      }
    }

    private void deliver(byte[] data, boolean eolSeen) throws InterruptedException {
      synchronized (lock) {
        // Waits while input is held back, either during a line-mode request until the client is
        // busy waiting, or while acceptData is false; a replaced reader stops waiting.
        while (reader == this && (inRequest && lineMode && !busy || !acceptData))
          lock.wait();
        if (reader != this)
          throw new InterruptedException();
        try {
          // onData runs with lock held, between the wait above and the wake below.
          onData(data, eolSeen);
        }
        finally {
          // Wakes threads waiting for this input, even when onData throws.
          lock.notifyAll();
        }
      }
    }
  }

  // members of the mail clients

  public void setEol(byte[] value) {
    eol = value;
  }

  public void setBufferSize(int value) {
    bufferSize = value;
  }

  /** The engine keeps no listener of its own; the clients keep theirs. */
  public void setListener(Object value) {
  }

  /** Closes the connection; the clients override it with their protocol's goodbye. */
  public void quit() throws ProtocolException {
    disconnect(false, true);
  }

  public void disconnect() throws ProtocolException {
    // Goes through quit so a client's override sends its goodbye before closing.
    quit();
  }

  /** No setting names a service principal, so the clients build one from the host. */
  String getServiceName() {
    return "";
  }

  /** One wait of a multi-line transfer; a connection that closes or times out ends it with its error. */
  void pollTransfer() throws ProtocolException {
    pumpEvents();
    // busy cleared by pumpEvents means a close or a timeout; pendingError is thrown here without
    // being cleared.
    if (!busy)
      throw pendingError != null ? pendingError : new ProtocolException(32000, "Connection closed.");
  }

  /**
   * A SASL token, base64: for NTLM the negotiate message when challenge is empty, else the
   * NTLMv2 authenticate message answering the server's challenge message. user may be
   * "DOMAIN\\user".
   */
  String getAuthToken(String mechanism, String user, String password, String host, String challenge) throws ProtocolException {
    if (!mechanism.equals("NTLM"))
      throw new ProtocolException(702, "This functionality is not available in the Java edition.");
    challenge = challenge.trim();
    // An empty challenge starts the exchange with a fixed negotiate message.
    if (challenge.length() == 0)
      return base64(new byte[] {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0, 1, 0, 0, 0, 7, (byte) 0x82, 8, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    // The challenge is base64 decoded through ByteUtil; fewer than 32 bytes, or a type other than
    // 2 at offset 8, is rejected.
    byte[] type2 = ByteUtil.decodeBytes(1, ByteUtil.getLatin1Bytes(challenge));
    if (type2.length < 32 || type2[8] != 2)
      throw new ProtocolException(702, "Invalid NTLM challenge.");
    byte[] serverChallenge = new byte[8];
    // The 8-byte server challenge sits at offset 24.
    System.arraycopy(type2, 24, serverChallenge, 0, 8);
    byte[] targetInfo = new byte[0];
    if (type2.length >= 48) {
      // The target info length is read at 40 and its offset at 44; a range past the end of the
      // message leaves targetInfo empty.
      int len = ByteUtil.readInt(type2, 40, 2, true), off = ByteUtil.readInt(type2, 44, 4, true);
      if (off + len <= type2.length) {
        targetInfo = new byte[len];
        System.arraycopy(type2, off, targetInfo, 0, len);
      }
    }
    int slash = user.indexOf('\\');
    String domain = slash < 0 ? "" : user.substring(0, slash);
    user = user.substring(slash + 1);
    try {
      byte[] ntHash = new Digest128().digest(utf16(password));
      // The key is an HMAC-MD5 keyed by the Digest128 hash of the UTF-16LE password, over the
      // uppercased user followed by the domain as given.
      byte[] ntowf = hmacMd5(ntHash, utf16(user.toUpperCase() + domain));
      byte[] clientChallenge = new byte[8];
      new java.security.SecureRandom().nextBytes(clientChallenge);
      long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
      java.io.ByteArrayOutputStream blob = new java.io.ByteArrayOutputStream();
      blob.write(new byte[] {1, 1, 0, 0, 0, 0, 0, 0});
      // The time goes into the blob low byte first.
      for (int i = 0; i < 8; i++)
        blob.write((int) (time >>> (8 * i)));
      blob.write(clientChallenge);
      blob.write(new byte[4]);
      blob.write(targetInfo);
      blob.write(new byte[4]);
      // Each response is the HMAC of the server challenge plus its data, followed by that data:
      // the blob for the NT response, the client challenge for the LM one.
      byte[] nt = concat(hmacMd5(ntowf, concat(serverChallenge, blob.toByteArray())), blob.toByteArray());
      byte[] lm = concat(hmacMd5(ntowf, concat(serverChallenge, clientChallenge)), clientChallenge);
      byte[][] fields = {lm, nt, utf16(domain), utf16(user), new byte[0], new byte[0]};
      // A 64-byte header followed by the payloads; the two empty fields add no bytes.
      byte[] msg = new byte[64 + lm.length + nt.length + fields[2].length + fields[3].length];
      System.arraycopy(new byte[] {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0, 3}, 0, msg, 0, 9);
      int off = 64;
      for (int i = 0; i < fields.length; i++) {
        // Each field's descriptor at 12 + 8i holds its length twice and its payload offset, low
        // byte first; the domain, field 2, is described at 28.
        int at = 12 + 8 * i;
        msg[at] = msg[at + 2] = (byte) fields[i].length;
        msg[at + 1] = msg[at + 3] = (byte) (fields[i].length >> 8);
        msg[at + 4] = (byte) off;
        msg[at + 5] = (byte) (off >> 8);
        System.arraycopy(fields[i], 0, msg, off, fields[i].length);
        off += fields[i].length;
      }
      System.arraycopy(new byte[] {5, (byte) 0x82, 8, 0}, 0, msg, 60, 4);
      return base64(msg);
    }
    catch (ProtocolException e) {
      throw e;
    }
    catch (Exception e) {
      throw new ProtocolException(e);
    }
  }

  /** The second GSSAPI step; Kerberos is refused by the clients before it is reached. */
  String answerChallenge(String challenge, String user) throws ProtocolException {
    throw new ProtocolException(702, "This functionality is not available in the Java edition.");
  }

  private static String base64(byte[] data) {
    // Any CRLF in the encoder's output is removed, so the token is a single line.
    return ByteUtil.latin1String(ByteUtil.encodeBytes(1, data)).replaceAll("\r\n", "");
  }

  private static byte[] utf16(String s) throws Exception {
    return s.getBytes("UTF-16LE");
  }

  private static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
    return new HmacMd5(key).compute(new java.io.ByteArrayInputStream(data));
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] r = new byte[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  // events

  /** Input of the connection; eol tells that data is a whole line, its EOL removed. */
  public void onData(byte[] data, boolean eol) {
  }

  public void onDataReceived(int bytesReceived, byte[] dataReceived) {
  }

  public void onConnected(int statusCode, String description) {
  }

  public void onConnectionStatus(String connectionEvent, int statusCode, String description, String param) {
  }

  public void onDisconnected(int statusCode, String description) {
  }

  public void onException(Exception e) {
  }

  public void setStatus(int status) {
  }

  public void log(String message) {
  }
}
