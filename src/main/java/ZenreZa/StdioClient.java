/*
 * Runs a remote command over the base connection. runCommand sends a preamble with the stderr
 * port, username, password and command, each followed by NUL. When stderr is enabled, it first
 * opens a listening socket whose AcceptThread accepts one connection as dataConnection. The first
 * reply chunk starts with a flag byte that marks a banner. Stdout arrives through onData into
 * stdoutBuffer, and stderr through AcceptedConnection.onData into stderrBuffer, each limited by
 * maxStdOut or maxStdErr. reset, disconnect and the accept thread coordinate through lock and the
 * listener field.
 */
package ZenreZa;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StdioClient extends NetworkClient {
  protected static final byte[] NUL = ByteUtil.getBytes("\0");

  /**
   * false until the first chunk of the current command, whose leading byte is the banner flag, has
   * been handled.
   */
  private boolean headerRead;

  /**
   * Requested stderr port, with 0 asking the system to choose. runCommand puts back the value it
   * had before the call, so a port chosen for one command is not reused.
   */
  private int listenPort;

  /**
   * Line terminator for the stderr connection, also appended to stderrBuffer after each done
   * stderr chunk.
   */
  private byte[] defaultBytes = LF_BYTE;

  private ByteBuilder stderrBuffer = new ByteBuilder();

  private ByteBuilder stdoutBuffer = new ByteBuilder();

  private AcceptedConnection dataConnection = null;

  private AcceptThread listener = null;

  private boolean stderrEnabled = true;

  protected String command = "";

  protected String username = "";

  protected String password = "";

  protected String banner = "";

  /**
   * -1 means no limit, 0 turns capture off, and a positive value caps the buffer length.
   */
  protected int maxStdOut = -1;

  protected int maxStdErr = -1;

  StdioClient(Object owner) {
    super(null, owner);
    setEol(defaultBytes);
    settings.setEnabled(true);
  } // ctor

  @Override
  protected String property(ConfigEntry entry) throws ProtocolException {
    if (entry.matchesKey("EnableStderr")) {
      if (entry.isValueless())
        return isStderrEnabled() + "";
      setStderrEnabled(entry.asBoolean());
    }
    else if (entry.matchesKey("StderrPort")) {
      if (entry.isValueless())
        return getStderrPort() + "";
      setStderrPort(entry.asInt());
    }
    else if (entry.matchesKey("MaxStdOut")) {
      if (entry.isValueless())
        return getMaxStdOut() + "";
      setMaxStdOut(entry.asInt());
    }
    else if (entry.matchesKey("MaxStdErr")) {
      if (entry.isValueless())
        return getMaxStdErr() + "";
      setMaxStdErr(entry.asInt());
    }
    else
      return super.property(entry);
    return "";
  }


  @Override
  public void quit() throws ProtocolException {
    execute(null);
  }

  public void run(String command) throws ProtocolException {
    execute(command);
  }

  @Override
  public void send(byte[] buf) throws ProtocolException {
    sendBytes(buf);
  }

  public int getMaxStdOut() {
    return maxStdOut;
  }

  public void setMaxStdOut(int value) {
    maxStdOut = value;
  }

  public int getMaxStdErr() {
    return maxStdErr;
  }

  public void setMaxStdErr(int value) {
    maxStdErr = value;
  }

  /**
   * Disabling stderr also sets the requested port back to 0.
   */
  public void setStderrEnabled(boolean value) throws ProtocolException {
    stderrEnabled = value;
    if (!stderrEnabled) {
      listenPort = 0;
    }
  }

  public boolean isStderrEnabled() {
    return stderrEnabled;
  }

  public void setStderrPort(int value) throws ProtocolException {
    listenPort = value;
  }

  public int getStderrPort() {
    return listenPort;
  }

  public boolean isIdle() {
    return !isBusy();
  }

  public byte[] getStdoutBytes() {
    return stdoutBuffer.toByteArray();
  }

  public byte[] getStderrBytes() {
    return stderrBuffer.toByteArray();
  }

  /**
   * First tries to bind on the local host address with a backlog of 10, then falls back to the
   * same port on all addresses. The 100 ms accept timeout lets AcceptThread check listener again.
   */
  private ServerSocket openServerSocket(int port) throws IOException {
    InetAddress address = InetAddress.getByName(getLocalHost());

    ServerSocket s;
    try {
      // Throws IOException if specified address can't be bound
      s = new ServerSocket(port, 10, address);
    } catch (IOException e) {
      // Will throw another IOException if can't bind port
      s = new ServerSocket(port);
    }
    s.setSoTimeout(100);

    return s;
  }

  private ServerSocket findFreeServerSocket() throws ProtocolException {
    ServerSocket s = null;

    // A port of 0 or less takes a free port that the system picks. An explicit port gets a single
    // attempt. Either failure is error 5001.
    try {
      s = openServerSocket(Math.max(listenPort, 0));
      // The port actually bound is stored so that the preamble sends it.
      listenPort = s.getLocalPort();
    } catch (IOException e) {
      // Treated as address is in use below
    }

    if (s == null) {
      throw new ProtocolException(5001, "Address is in use in this moment.");
    }

    return s;
  }

  @Override
  void disconnect(boolean beforeTimeout, boolean fullClose) throws ProtocolException {
    try {
      super.disconnect(beforeTimeout, fullClose);
    } finally {
      if (!beforeTimeout && dataConnection != null) {
        try {
          dataConnection.disconnect(false, fullClose);
          dataConnection = null;
        } catch (ProtocolException e) {
        }
      }
    }
  }

  @Override
  void reset() {
    super.reset();
    command = "";
    if (dataConnection != null) {
      try {
        dataConnection.disconnect(false, false);
        dataConnection = null;
      } catch (ProtocolException e) {
      }
    }
    listenPort = 0;
    listener = null;
  }

  /**
   * Data is passed on only while this is the current dataConnection, so data from a connection
   * that has been replaced is dropped.
   */
  class AcceptedConnection extends BaseClient {
    AcceptedConnection(Socket socket, Object target) {
      super(null, socket, target);
      setEol(defaultBytes);
    }

    @Override
    public void onData(byte[] data, boolean done) {
      if (dataConnection == this) {
        onStderr(data, done);
      }
    }
  }

  class AcceptThread extends Thread {
    private ServerSocket serverSocket;

    AcceptThread(ServerSocket serverSocket) {
      this.serverSocket = serverSocket;
    }

    @Override
    public void run() {
      // A timed-out accept raises InterruptedIOException and loops again, while other I/O errors
      // end the thread. The listener check is repeated under the lock so that a thread outdated by
      // reset installs no connection and closes the socket it accepted.
      for (; listener == this; ) {
        try {
          Socket clientSocket = serverSocket.accept();
          synchronized (lock) {
            if (listener == this) {
              dataConnection = new AcceptedConnection(clientSocket, lock);
              try {
                dataConnection.setConnected(true);
              } catch (ProtocolException ex) {
              }
            } else {
              clientSocket.close();
            }
          }
          break;
        } catch (InterruptedIOException e) {
        } catch (IOException e) {
          break;
        }
      }
      try {
        serverSocket.close();
      } catch (IOException e) {
      }
    }
  }

  public String getCommand() {
    return command;
  }

  public void execute(String command) throws ProtocolException {
    runCommand(command, false);
  }

  /**
   * A null or empty command resets the client, and a command while busy raises error 5002. With
   * port 40123, user "u", password "p" and "ls", the client sends "40123\0u\0p\0ls\0", and with
   * stderr disabled the port sent is 0. With sync, events are drained until the command ends.
   * Errors become the pending error, and code 201 also resets the client before the error is
   * thrown.
   */
  void runCommand(String command, boolean sync) throws ProtocolException {
    synchronized (lock) {
      if (command == null || command.length() == 0) {
        reset();
      } else {
        if (isBusy())
          throw new ProtocolException(
              5002, "Busy performing other action.");
        beginRequest();
        initTransfer();

        this.command = command;
        stderrBuffer.clear();
        stdoutBuffer.clear();
        headerRead = false;
        banner = "";

        int listenPortTemp = listenPort;
        try {
          setConnected(true);

          if (stderrEnabled) {
            ServerSocket serverSocket = findFreeServerSocket();
            listener = new AcceptThread(serverSocket);
            listener.start();
          }

          setBusy(true);
          sendString(listenPort + "\0" + username + "\0"
                     + password + "\0" + command + "\0");

          if (sync) {
            drain();
            this.command = "";
          }
        } catch (ProtocolException ex) {
          setPendingError(ex);
        } finally {
          listenPort = listenPortTemp;
          synchronized (lock) {
            if (pendingError != null) {
              if (pendingError.getCode() == 201)
                reset();
              throwPendingError();
            }
          }
        }
      }
    }
  }

  String getUsername() {
    return username;
  }

  void setUsername(String username) {
    this.username = (username != null) ? username : "";
  }

  String getPassword() {
    return password;
  }

  void setPassword(String password) {
    this.password = (password != null) ? password : "";
  }

  public void sendBytes(byte[] buf) throws ProtocolException {
    transmit(buf);
  }

  public String getBanner() {
    return banner;
  }

  public byte[] getDefaultBytes() {
    return defaultBytes;
  }

  public void setDefaultBytes(byte[] value) {
    copyDefaultBytes(value, 0, (value == null) ? 0 : value.length);
  }

  /**
   * The value is copied, so later changes by the caller have no effect; null gives an empty
   * terminator. The new value is also applied to a live stderr connection.
   */
  public void copyDefaultBytes(byte[] value, int offset, int len) {
    synchronized (lock) {
      if (value == null) {
        defaultBytes = EMPTY_BYTES;
      } else {
        defaultBytes = new byte[len];
        System.arraycopy(value, offset, defaultBytes, 0, len);
      }
      if (dataConnection != null) {
        dataConnection.setEol(defaultBytes);
      }
    }
  }

  @Override
  public void onData(byte[] data, boolean done) {
    // The flag byte is always removed from the first chunk, and when it is nonzero the rest is
    // also kept as banner. That rest still goes on to stdout handling. An empty first chunk marks
    // the header as read with nothing removed.
    if (!headerRead) {
      // banner.
      headerRead = true;

      int len = data.length;
      if (len > 0) {
        byte[] newdata = new byte[len - 1];
        System.arraycopy(data, 1, newdata, 0, len - 1);
        if (data[0] != 0) {
          banner = ByteUtil.latin1String(newdata);
        }
        data = newdata;
      }
    }

    super.onData(data, done);

    // super.onData clears busy once a line is complete, so busy is set again here to keep the
    // command running until the connection ends.
    setBusy(true);
    if (maxStdOut != 0) {
      int toCopy = data.length;
      // The copy is capped by the room left, e.g. maxStdOut 10 with 8 bytes stored keeps 2 bytes
      // of a 5-byte chunk. The EOL for a done chunk is cut to the same limit.
      if (maxStdOut != -1) {
        toCopy =
            Math.min(data.length, maxStdOut - stdoutBuffer.length());
      }
      stdoutBuffer.append(data, 0, toCopy);
      if (done) {
        byte[] eol = getEol();

        toCopy = eol.length;
        if (maxStdOut != -1) {
          toCopy = Math.min(eol.length, maxStdOut - stdoutBuffer.length());
        }
        stdoutBuffer.append(eol, 0, toCopy);
      }
    }

    onStdout(data, done);
  }

  /**
   * Same limiting as stdout, using maxStdErr and defaultBytes as the line terminator.
   */
  public void onStderr(byte[] data, boolean done) {
    if (maxStdErr != 0) {
      int toCopy = data.length;
      if (maxStdErr != -1) {
        toCopy = Math.min(data.length, maxStdErr - stderrBuffer.length());
      }
      stderrBuffer.append(data, 0, toCopy);
      if (done) {
        toCopy = defaultBytes.length;
        if (maxStdErr != -1) {
          toCopy =
              Math.min(defaultBytes.length, maxStdErr - stderrBuffer.length());
        }
        stderrBuffer.append(defaultBytes, 0, toCopy);
      }
    }
  }

  /**
   * Hook for subclasses; it receives each stdout chunk after the banner byte has been removed.
   */
  public void onStdout(byte[] data, boolean done) {
  }
}
