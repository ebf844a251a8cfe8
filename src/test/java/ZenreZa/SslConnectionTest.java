/*
 * Makes one self-signed certificate per class with keytool, then opens a loopback server socket
 * and a TcpClient aimed at its port for each test. A server thread wraps the accepted socket in
 * TLS either at once or after the STARTTLS or STLS line, rebuilding its reader on the wrapped
 * socket. Each client is set to the matching startMode and given the server's certificate through
 * CertificateHolder. The last test leaves that certificate out and expects the handshake to be
 * refused.
 */
package ZenreZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TLS on a connection of the engine, against a JDK TLS server on loopback whose self-signed
 * certificate keytool makes at test time: implicit, started on request (also as a mail client
 * starts it), and refused untrusted.
 */
public class SslConnectionTest {
  /**
   * Used both as the key store password and as the key password, matching the keytool arguments.
   */
  private static final char[] PASSWORD = "secret".toCharArray();
  private static SSLContext serverContext;
  private static byte[] serverCert;

  private ServerSocket peer;
  private TcpClient client;

  @BeforeClass
  public static void makeCertificate() throws Exception {
    File store = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
    // keytool from the running JDK writes a 2048-bit RSA key pair with a self-signed certificate
    // for CN=localhost, valid two days, into a PKCS12 file in a fresh temp folder.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
        .inheritIO().start();
    // A nonzero exit means there is no key store, so the class stops here.
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    serverContext = SSLContext.getInstance("TLS");
    // Only key managers are given: the server presents its certificate and asks none of the
    // client.
    serverContext.init(kmf.getKeyManagers(), null, null);
    // The certificate's DER bytes go through ByteUtil.encodeCertificate into the form the tests
    // hand to CertificateHolder.
    serverCert = ByteUtil.encodeCertificate(keys.getCertificate("server").getEncoded());
  }

  @Before
  public void setUp() throws Exception {
    // Backlog 1 on localhost is enough, since each test accepts at most one connection.
    peer = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
    // The port is set here; the host is passed at connect time.
    client = new TcpClient(null, new Object());
    client.setRemotePort(peer.getLocalPort());
  }

  @After
  public void tearDown() throws Exception {
    // The client is reset before the server socket closes, so its connection goes first.
    client.reset();
    peer.close();
  }

  /** Serves one connection: TLS from the start or after STARTTLS; each other line gets "re: line". */
  private void serve(final boolean implicit) {
    new Thread(() -> {
      try (Socket accepted = peer.accept()) {
        // In implicit mode the handshake runs at once on the accepted socket; otherwise the first
        // lines are plain text.
        Socket s = implicit ? tls(accepted) : accepted;
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
        for (String line; (line = in.readLine()) != null; ) {
          OutputStream out = s.getOutputStream();
          // The OK for STARTTLS is written and flushed in plain text before the socket is wrapped,
          // so the client can read it before starting its own handshake.
          out.write(((line.equals("STARTTLS") ? "OK" : "re: " + line) + "\r\n").getBytes("US-ASCII"));
          out.flush();
          if (line.equals("STARTTLS")) {
            // Wrapping replaces the socket, and the reader is rebuilt on it, because the old
            // reader would read raw TLS records.
            s = tls(s);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
          }
        }
      } catch (Exception ignored) {
        // the client refused the handshake or closed
      }
    }).start();
  }

  private static Socket tls(Socket plain) throws Exception {
    // The TLS socket is layered over the connected plain one; false keeps the plain socket open
    // when the TLS socket closes.
    SSLSocket s = (SSLSocket) serverContext.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
    // Server mode must be set because a socket layered by the factory starts in client mode.
    s.setUseClientMode(false);
    return s;
  }

  private String ask(String line) {
    // beginRequest comes before each command, so the next reply line is collected into response.
    client.beginRequest();
    client.sendCommand(line, "\r\n");
    return client.response;
  }

  @Test
  public void implicitTlsTalksToAServerWhoseCertificateTheClientAccepts() throws Exception {
    serve(true);
    client.startMode = 1;
    // With the server's own certificate handed to the client, the handshake succeeds.
    client.getSsl().setLocalCert(new CertificateHolder(serverCert));
    client.connectTo("localhost");
    assertEquals("re: hello", ask("hello"));
  }

  @Test
  public void tlsStartedOnRequestCarriesTheRestOfTheConnection() throws Exception {
    serve(false);
    // Mode 2 connects in plain text; the handshake starts only when startHandshake is called after
    // the server's OK.
    client.startMode = 2;
    client.getSsl().setLocalCert(new CertificateHolder(serverCert));
    client.connectTo("localhost");
    assertEquals("OK", ask("STARTTLS"));
    client.startHandshake();
    // The reply to a line sent after the handshake shows the same connection now carries TLS.
    assertEquals("re: secret", ask("secret"));
  }

  /** A mail client connects plain and starts TLS itself after STLS, before its login. */
  @Test
  public void aMailClientsStlsCarriesItsLoginOverTls() throws Exception {
    // A StringBuffer because the server thread appends to it while the test thread reads it
    // afterwards.
    final StringBuffer seen = new StringBuffer();
    new Thread(() -> {
      try (Socket accepted = peer.accept()) {
        Socket s = accepted;
        s.getOutputStream().write("+OK ready\r\n".getBytes("US-ASCII"));
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
        for (String line; (line = in.readLine()) != null; ) {
          // Each line seen is marked "(tls)" when it arrived on the wrapped socket.
          seen.append(line).append(s instanceof SSLSocket ? " (tls);" : ";");
          // Every line, STLS included, gets "+OK 0 0", which also serves as the STAT reply.
          s.getOutputStream().write("+OK 0 0\r\n".getBytes("US-ASCII"));
          if (line.equals("STLS")) {
            s = tls(s);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
          }
        }
      } catch (Exception ignored) {
        // the client closed
      }
    }).start();
    PopClient pop = new PopClient(null, null);
    pop.startMode = 2;
    pop.getSsl().setLocalCert(new CertificateHolder(serverCert));
    pop.setHostName("localhost");
    pop.setServerPort(peer.getLocalPort());
    pop.setUsername("bob");
    pop.setPassword("pw");
    // The timeout bounds each wait on the scripted server.
    pop.setTimeout(10);
    try {
      pop.login();
      // Only STLS travels in plain text; the user name, password and STAT all follow the
      // handshake.
      assertEquals("STLS;USER bob (tls);PASS pw (tls);STAT (tls);", seen.toString());
    } finally {
      pop.disconnect(false, true);
    }
  }

  @Test
  public void aServerCertificateTheClientDoesNotTrustIsRefused() throws Exception {
    serve(true);
    // No certificate is handed to the client, so the self-signed one is not trusted.
    client.startMode = 1;
    try {
      client.connectTo("localhost");
      fail("connected to an untrusted server");
    } catch (ProtocolException e) {
      // The refusal is a ProtocolException with 13003, and the client must end up disconnected.
      assertEquals(13003, e.getCode());
    }
    assertFalse(client.isConnected());
  }
}
