/*
 * Wraps an already connected TCP socket in an SSLSocket. prepare installs IdentityKeyManager only
 * when clientCert is set. initTrustManagers takes the platform trust managers and wraps each one
 * in TrustManagerWrapper. attach builds an SSLContext from those two manager arrays, or reuses the
 * existing one, and then layers the SSL socket over the TCP socket. applyCipherSuites then limits
 * the enabled protocols to those selected by protocolMask. TrustManagerWrapper routes every
 * certificate decision through onCertCheck or onCertReject, whose boolean slot can reverse the
 * system verdict.
 */
package ZenreZa;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

class SslConnection extends SslSocketLayer {
  private SSLContext sslContext = null;

  private KeyManager[] keyManagers = null;
  private X509TrustManager[] trustManagers = null;

  SslConnection(SocketLayer owner, Object lock) throws Exception {
    super(owner, lock);

    // If the default algorithm cannot be read, the exception is ignored and both algorithm fields
    // keep their inherited values.
    try {
      this.keyManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      this.trustManagerAlgorithm = this.keyManagerAlgorithm;
    }
    catch(Exception exc) {
    }

    try {
      // The context is built and thrown away, and any failure is ignored, so an unavailable
      // protocol only raises an error in attach.
      SSLContext tempContext = SSLContext.getInstance(this.protocol);
      tempContext.init(null, null, null);
    }
    catch(Exception exc) {
    }
  }

  @Override
  protected void prepare() {
    if (this.clientCert != null)
      this.keyManagers = new X509KeyManager[ ] { new IdentityKeyManager() };
    else this.keyManagers = null;
  }

  @Override
  protected void initTrustManagers() throws ProtocolException {
    try {
      this.trustManagers = null;
      TrustManagerFactory tempFactory = null;

      // A non-empty keyPassword is passed as the provider argument of getInstance; an empty one
      // selects the default provider.
      if (this.keyPassword.length() == 0)
        tempFactory = TrustManagerFactory.getInstance(this.trustManagerAlgorithm);
      else tempFactory =
        TrustManagerFactory.getInstance(this.trustManagerAlgorithm, this.keyPassword);

      // Passing a null KeyStore makes the factory use the platform's default trust store.
      tempFactory.init((KeyStore)null);
      TrustManager[] tempManagers =
        tempFactory.getTrustManagers();

      this.trustManagers = new X509TrustManager[tempManagers.length];
      // Each manager is cast to X509TrustManager; a manager of another type throws
      // ClassCastException, which the catch below turns into a ProtocolException.
      for(int i = 0; i < tempManagers.length; i++)
        this.trustManagers[i] = new TrustManagerWrapper(
          (X509TrustManager)tempManagers[i]);
    }
    catch(Exception exc) {
      throw new ProtocolException(exc);
    }
  }

  @Override
  protected void attach(Socket tcpSocket, boolean reuseContext)
  throws ProtocolException {
    try {
      // The context is reused only when reuseContext is set and one exists; else it is rebuilt with
      // the current managers. An empty or "*" hostName selects the default provider; any other
      // value names the provider.
      if (!reuseContext || this.sslContext == null) {
        // For example, a hostName of "*" behaves like an empty one, while any other text is looked
        // up as a provider name and fails if no such provider exists.
        if (this.hostName.length() == 0 || this.hostName.equals("*"))
          this.sslContext = SSLContext.getInstance(this.protocol);
        else this.sslContext =
          SSLContext.getInstance(this.protocol, this.hostName);
        // Null arrays here mean no client certificate and the provider's default trust handling,
        // which happens if prepare or initTrustManagers left them null.
        this.sslContext.init(this.keyManagers, this.trustManagers, null);
      }

      String host = tcpSocket.getInetAddress().getHostAddress();
      int port = tcpSocket.getPort();

      this.logMessage("Creating SSL socket.");
      // The last argument, false, means closing the SSL socket leaves the underlying tcpSocket
      // open.
      this.sslSocket = (SSLSocket)
        this.sslContext.getSocketFactory().createSocket(tcpSocket, host, port, false);
    }
    catch(Exception exc) {
      // Exceptions are recorded with setError instead of propagating; throwPendingError is then
      // called after the try block.
      this.setError(new ProtocolException(exc));
    }

    this.throwPendingError();
  }

  @Override
  protected void applyCipherSuites(boolean asClient) {
    super.applyCipherSuites(asClient);

    String[] supportedProtocols = this.sslSocket.getSupportedProtocols();
    Vector enabledProtocols = new Vector();

    // protocolMask is a bit mask over protocolBits, whose entries pair with protocolNames by index.
    // Only names the socket supports are enabled, possibly none.
    for(int i = 0; i < this.protocolBits.length; i++) {
      if ((this.protocolMask & this.protocolBits[i]) == 0) continue;

      for(int j = 0; j < supportedProtocols.length; j++)
        if (this.protocolNames[i].equals(supportedProtocols[j])) {
          enabledProtocols.addElement(this.protocolNames[i]);
          break;
        }
    }

    this.logMessage("Enabling requested protocols.");
    this.sslSocket.setEnabledProtocols((String[])enabledProtocols.toArray(
      new String[enabledProtocols.size()]));
  }

  class TrustManagerWrapper implements X509TrustManager {
    private X509TrustManager delegate = null;

    public TrustManagerWrapper(X509TrustManager source) {
      this.delegate = source;
    }

    /**
     * The delegate's verdict comes first, then the user override below, and finally the event
     * handler, which can still accept or reject the chain.
     */
    private void checkTrust(X509Certificate[] chain, String authType,
    boolean isServer) throws CertificateException {
      CertificateException rtrnError = null;

      String serverMessage = "";
      byte[] rawCert = ComponentBase.EMPTY_BYTES;
      String parsedIssuer = "";
      String parsedSubject = "";

      try {
        if (isServer)
          this.delegate.checkServerTrusted(chain, authType);
        else this.delegate.checkClientTrusted(chain, authType);

        serverMessage = "Certificate is trusted by the system";
      }
      catch(CertificateException ex) {
        serverMessage =
          "Certificate is not trusted by the system because \"" +
           ex.getMessage() + "\"";
        rtrnError = ex;
      }

      if (chain != null && chain.length > 0) {
        X509Certificate sysCert = chain[0];

        // Only chain[0], the peer's own certificate, is encoded and described to the handler.
        rawCert = ByteUtil.encodeCertificate(sysCert.getEncoded());
        parsedSubject = sysCert.getSubjectDN().toString();
        parsedIssuer = sysCert.getIssuerDN().toString();

        // The override applies only to server checks, and only when chain[0] equals the first
        // certificate of the configured localCert chain.
        if (isServer && rtrnError != null &&
        SslConnection.this.localCert != null &&
        sysCert.equals(SslConnection.this.localCert.getChain()[0])) {
          // Accept the certificate the user configured as trusted
          serverMessage = "Certificate is trusted by the user";
          rtrnError = null;
        }
      }

      // A one-element array lets the event handler overwrite the verdict in place.
      boolean[ ] result = new boolean[ ] { (rtrnError == null)  };

      if (isServer) {
        // serverCert is replaced on every server check, whether or not the chain is accepted.
        SslConnection.this.serverCert = new CertificateHolder(rawCert);
        SslConnection.this.onCertCheck(rawCert, parsedSubject,
          parsedIssuer, serverMessage, result);
      }
      else SslConnection.this.onCertReject(rawCert, parsedSubject,
          parsedIssuer, serverMessage, result);

      // If the system accepted the chain but the handler set false, there is no delegate exception
      // to rethrow, so a new one is thrown.
      if (!result[ 0] )
        throw ((rtrnError != null) ? rtrnError :
          new CertificateException("Server not trusted by the user"));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
    String authType) throws CertificateException {
      this.checkTrust(chain, authType, true);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
    String authType) throws CertificateException {
      this.checkTrust(chain, authType, false);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return this.delegate.getAcceptedIssuers();
    }
  }

  /**
   * Serves the single configured clientCert whatever alias is requested, so each lookup depends
   * only on clientCert at the moment of the call.
   */
  class IdentityKeyManager implements X509KeyManager {
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
    Socket socket) {
      synchronized(SslConnection.this.syncObject) {
        if (SslConnection.this.clientCert != null) {
          String certType = SslConnection.this.clientCert.getClientKeyType();
          // A match only needs the certificate's key type to end with one of the requested types;
          // otherwise null is returned and no client certificate is sent.
          for(int i = 0; i < keyTypes.length; i++)
            if (certType.endsWith(keyTypes[i])) return SslConnection.this.clientCert.getAlias();
        }
      }

      return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[ ] issuers,
    Socket socket) {
      synchronized(SslConnection.this.syncObject) {
        if (SslConnection.this.clientCert != null) {
          String certType = SslConnection.this.clientCert.getServerKeyType();
          if (certType.endsWith(keyType))
            return SslConnection.this.clientCert.getAlias();
        }
      }

      return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String certAlias) {
      try {
        // A null clientCert gives an empty array rather than null.
        Certificate[] chain =
          (SslConnection.this.clientCert != null) ?
            SslConnection.this.clientCert.getChain() : null;

        X509Certificate[] chainOfX = new X509Certificate[(chain != null) ?
          chain.length : 0];
        for(int i = 0; i < chainOfX.length; i++)
          chainOfX[i] = (X509Certificate)chain[i];

        return chainOfX;
      }
      catch(Exception ex) {
        // The error is recorded for later and null is returned to the SSL engine.
        SslConnection.this.setError(new ProtocolException(ex));
      }

      return null;
    }

    @Override
    public String[ ] getClientAliases(String keyType, Principal[ ] issuers) {
      // Returning null means this manager lists no aliases; it only picks aliases through the
      // choose methods.
      return null;
    }

    @Override
    public PrivateKey getPrivateKey(String certAlias) {
      try {
        return (SslConnection.this.clientCert != null) ?
          SslConnection.this.clientCert.getPrivateKey() : null;
      }
      catch(Exception ex) {
        SslConnection.this.setError(new ProtocolException(ex));
      }

      return null;
    }

    @Override
    public String[ ] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }
  }
}
