/*
 * Sets up and runs the TLS side of a socket: the fields hold protocol, host name, certificates,
 * minimum key size and the cipher-suite setting, and connect applies them to sslSocket before
 * starting the handshake. Suites come from the semicolon-separated setting or, for "*", from all
 * the socket supports, then are cut to those whose key size, read from the suite name, reaches
 * minKeyBits. Both handshake paths end in finishHandshake, and doHandshake can wait on lock until
 * it completes or a recorded error is thrown by throwPendingError.
 */
package ZenreZa;

import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

class SslSocketLayer extends SocketLayer
{
  /**
   * Names pair by index with protocolBits, whose two-bit groups don't overlap, so a mask can
   * select any set of protocols.
   */
  static final String[] protocolNames = new String[] {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3", "SSLv2Hello", ""};
  static final int[]    protocolBits = new int[] {0x3000, 0xC00, 0x300, 0xC0, 0x30, 0x0C, 0x03};

  protected String hostName;
  protected String keyManagerAlgorithm;
  protected String trustManagerAlgorithm;
  protected String keyPassword;
  protected int protocolMask;
  protected String protocol;
  protected String[] cipherSuites;
  protected CertificateEntry localCert = null;
  protected CertificateEntry serverCert = null;
  protected CertificateEntry clientCert = null;
  /**
   * Zero turns off the key-size filter in resolveCipherSuites.
   */
  protected int minKeyBits;

  protected SSLSocket sslSocket;
  protected ProtocolException error;
  protected SocketLayer parent;
  protected Socket socket;

  SslSocketLayer() throws Exception
  {
    super(null);
    this.protocol = "TLS";
    this.hostName = "";
    this.keyManagerAlgorithm = "SunX509";
    this.trustManagerAlgorithm = "SunX509";
    this.keyPassword = "";
    // 0x3FC0 is 0x3000 | 0xC00 | 0x300 | 0xC0, the groups of TLSv1.3, TLSv1.2, TLSv1.1 and TLSv1.
    this.protocolMask = 0x3FC0;
    this.cipherSuites = new String[]{"*"};
    this.localCert = null;
    this.serverCert = null;
    this.clientCert = null;
    this.parent = null;
  }

  SslSocketLayer(SocketLayer baseLayer, Object lock)
  {
    super(lock);
    this.protocol = "TLS";
    this.hostName = "";
    this.keyManagerAlgorithm = "SunX509";
    this.trustManagerAlgorithm = "SunX509";
    this.keyPassword = "";
    this.protocolMask = 0x3FC0;
    this.cipherSuites = new String[]{"*"};
    this.localCert = null;
    this.serverCert = null;
    this.clientCert = null;
    this.parent = baseLayer;
  }

  /**
   * Returns 0 when no size is found, for example for a name without "_WITH_". Known algorithms set
   * a default size and skip their own name, and any later numeric token overrides it:
   * SSL_RSA_WITH_RC4_128_MD5 parses "128", while SSL_RSA_WITH_3DES_EDE_CBC_SHA keeps 168 because
   * "SHA" is not a number.
   */
  private int cipherKeyBits(String name)
  {
    int bits = 0;
    name = name.toUpperCase();
    int value = name.indexOf("_WITH_");
    if (value != -1)
    {
      int pos = value + "_WITH_".length();
      String algo = name.substring(pos);
      if (algo.startsWith("FORTEZZA_CBC"))
      {
        pos += "FORTEZZA_CBC".length();
        bits = 96;
      }
      else if (algo.startsWith("IDEA_CBC"))
      {
        pos += "IDEA_CBC".length();
        bits = 128;
      }
      else if (algo.startsWith("RC2_CBC"))
      {
        pos += "RC2_CBC".length();
      }
      else if (algo.startsWith("RC4"))
      {
        pos += "RC4".length();
      }
      else if (algo.startsWith("DES40_CBC"))
      {
        pos += "DES40_CBC".length();
        bits = 40;
      }
      else if (algo.startsWith("DES_CBC"))
      {
        pos += "DES_CBC".length();
        bits = 56;
      }
      else if (algo.startsWith("3DES_EDE_CBC"))
      {
        pos += "3DES_EDE_CBC".length();
        bits = 168;
      }
      else
      {
        // For TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 the scan ends with 256, since "SHA384" fails
        // to parse.
        pos = -1;
      }

      // the last numeric token gives the key size; an unknown algorithm
      // makes the whole name get scanned
      ++pos;
      StringTokenizer tok = new StringTokenizer(name.substring(pos), "_");
      while (tok.hasMoreTokens())
      {
        try
        {
          // Tokens that aren't plain integers throw and are skipped, keeping the previous value.
          bits = Integer.parseInt(tok.nextToken());
        }
        catch (Exception exception)
        {
        }
      }
    }
    return bits;
  }

  /**
   * An empty setting is returned unfiltered; a leading "*" reads the supported suites from
   * sslSocket, which must already be set.
   */
  private String[] resolveCipherSuites()
  {
    String[] suites;
    if (this.cipherSuites.length == 0)
    {
      suites = this.cipherSuites;
    }
    else
    {
      if (this.cipherSuites[0].equals("*"))
      {
        suites = this.sslSocket.getSupportedCipherSuites();
      }
      else
      {
        suites = this.cipherSuites;
      }

      if (this.minKeyBits != 0)
      {
        Vector v = new Vector();

        for (int i = 0; i < suites.length; ++i)
        {
          int bits = cipherKeyBits(suites[i]);
          // Suites whose size can't be read count as 0 bits and drop out whenever minKeyBits is
          // above 0.
          if (bits >= this.minKeyBits)
            v.addElement(suites[i]);
        }
        suites = (String[]) v.toArray(new String[v.size()]);
      }
    }
    return suites;
  }

  void prepare()
  {
  }

  void initTrustManagers() throws ProtocolException
  {
  }

  void attach(Socket socket, boolean reuseContext) throws ProtocolException
  {
  }

  /**
   * Enables exactly the resolved suites and sets client or server mode, so sslSocket must be set
   * before this runs.
   */
  protected void applyCipherSuites(boolean asClient)
  {
    String[] suites = resolveCipherSuites();
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < suites.length; ++i)
    {
      result.append(suites[i]);
      if (i < suites.length - 1)
        result.append("; ");
    }
    logMessage("Enabling requested cipher suites [" + result + "]");
    this.sslSocket.setEnabledCipherSuites(suites);
    this.sslSocket.setUseClientMode(asClient);
  }

  void throwPendingError() throws ProtocolException
  {
    if (this.firstError != null)
    {
      logMessage(this.firstError.getMessage());
      ProtocolException exception = this.firstError;
      // Clearing firstError first means each recorded error is thrown only once.
      this.firstError = null;
      throw exception;
    }
  }

  void setProtocol(String protocol)
  {
    this.protocol = ByteUtil.nullToEmpty(protocol);
    if (this.protocol.equals("*"))
      this.protocol = "TLS";
  }

  String getProtocol()
  {
    return this.protocol;
  }

  void setHostName(String hostName) throws ProtocolException
  {
    this.hostName = ByteUtil.nullToEmpty(hostName);
    // prepare runs before initTrustManagers whenever the host name or client certificate changes.
    prepare();
    initTrustManagers();
  }

  String getHostName()
  {
    return this.hostName;
  }

  void setClientCert(CertificateEntry clientCert) throws ProtocolException
  {
    this.clientCert = clientCert;
    prepare();
    initTrustManagers();
  }

  public void setLocalCert(CertificateEntry localCert) throws ProtocolException
  {
    this.localCert = localCert;
  }

  CertificateEntry getServerCert()
  {
    return this.serverCert;
  }

  void setMinKeyBits(int minKeyBits)
  {
    this.minKeyBits = minKeyBits;
  }

  int getMinKeyBits()
  {
    return this.minKeyBits;
  }

  void setProtocolMask(int protocolMask)
  {
    this.protocolMask = protocolMask;
  }

  int getProtocolMask()
  {
    return this.protocolMask;
  }

  void setCipherSuites(String suites)
  {
    Vector v = new Vector();
    // Splits on ";" and trims each entry, so "A; B" gives A and B, which getCipherSuites joins
    // back with "; "; a null or empty setting gives an empty list.
    StringTokenizer tok = new StringTokenizer(ByteUtil.nullToEmpty(suites), ";");
    while (tok.hasMoreTokens())
      v.addElement(tok.nextToken().trim());
    this.cipherSuites = (String[])v.toArray(new String[v.size()]);
  }

  String getCipherSuites()
  {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < this.cipherSuites.length; ++i)
    {
      buf.append(this.cipherSuites[i]);
      if (i < this.cipherSuites.length - 1)
        buf.append("; ");
    }
    return buf.toString();
  }

  Socket connect(Socket socket, boolean asClient, boolean waitForHandshake, boolean reqClientCert, boolean reuseContext) throws ProtocolException
  {
    this.socket = socket;
    // Order matters: attach, then suites and client mode, then the client-auth demand for the
    // server side only, then the handshake; the caller receives sslSocket, not the socket passed
    // in.
    attach(socket, reuseContext);
    applyCipherSuites(asClient);
    if (!asClient)
      this.sslSocket.setNeedClientAuth(reqClientCert);
    doHandshake(waitForHandshake);
    return this.sslSocket;
  }

  /**
   * done[0] lets only the first outcome, the listener's success or a startHandshake failure, be
   * logged, reported and signalled; callers hold lock, which notifyAll requires, and onError gets
   * null on success.
   */
  private void finishHandshake(HandshakeCompletedEvent event, ProtocolException exception, boolean[] done)
  {
    if (!done[0])
    {
      done[0] = true;
      if (exception == null)
      {
        logMessage("Ending handshake sequence. Negotiated SSL parameters: " + event.getCipherSuite());
      }
      else
      {
        logMessage("Handshake failed. " + exception.getMessage());
        reportError(exception);
      }
      onError(exception, this.socket, this.sslSocket);
      this.lock.notifyAll();
    }
  }

  void doHandshake(boolean waitForHandshake) throws ProtocolException
  {
    // A one-element array, because the anonymous listener and thread may only capture final locals
    // yet must set the flag.
    final boolean[] done = new boolean[]{false};
    this.sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener()
    {
      @Override
      public void handshakeCompleted(HandshakeCompletedEvent event)
      {
        synchronized (lock)
        {
          finishHandshake(event, null, done);
        }
      }
    });

    logMessage("Starting handshake sequence.");
    // With a parent layer startHandshake runs on a new thread and its failure reaches
    // finishHandshake there; otherwise it runs on the caller's thread.
    if (parent != null)
    {
      new Thread()
      {
        @Override
        public void run()
        {
          try
          {
            sslSocket.startHandshake();
          }
          catch (IOException e)
          {
            synchronized (lock)
            {
              String message = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
              finishHandshake(null, new ProtocolException(13003, message), done);
            }
          }
        }
      }.start();
    }
    else
    {
      try
      {
        this.sslSocket.startHandshake();
      }
      catch (IOException e)
      {
        synchronized (lock)
        {
          String message = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
          finishHandshake(null, new ProtocolException(13003, message), done);
        }
      }
    }
    // Any recorded error is thrown here, even when waitForHandshake is false.
    throwPendingError();

    // wait until the handshake has completed or failed
    if (waitForHandshake)
    {
      synchronized (lock)
      {
        while (true)
        {
          // Checked before done, because a failed handshake also sets done and must be thrown
          // rather than treated as finished.
          throwPendingError();
          if (done[0])
            break;
          if (parent != null)
            parent.pumpEvents();
          else
          {
            try
            {
              // Waiting releases lock for up to 100 ms so the listener can enter finishHandshake;
              // an interrupt is ignored and the loop checks again.
              lock.wait(100);
            }
            catch (InterruptedException exception)
            {
            }
          }
        }
      }
      logMessage("Finishing handshake sequence.");
    }
  }

  boolean isSslSocket(Socket socket)
  {
    return (socket instanceof SSLSocket);
  }

  void onCertCheck(byte[] cert, String subject, String issuer, String status, boolean[] accept)
  {
  }

  void onCertReject(byte[] cert, String subject, String issuer, String status, boolean[] accept)
  {
  }

  /** Records the error, as setError does, for throwPendingError. */
  @Override
  public void reportError(ProtocolException err)
  {
    setError(err);
  }

  void logMessage(String msg)
  {
  }

  void onError(ProtocolException e, Object socket, Object sslSocket)
  {
  }
}
