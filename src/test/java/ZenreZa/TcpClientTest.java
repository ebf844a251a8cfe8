/*
 * Each test starts with a client connected to a loopback server socket and with beginRequest
 * already called. It then drives waitForResponse or connect into an error path and checks the
 * ProtocolException code. The test accepts the server side itself, so the client's connect
 * completes on the backlog before anyone accepts it. waitCode turns the expected exception into
 * its code.
 */
package ZenreZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The engine's error paths: a wait for a reply line that times out or meets the peer closing, and
 * a connect that is refused.
 */
public class TcpClientTest {
  private ServerSocket peer;
  private TcpClient client;

  @Before
  public void setUp() throws Exception {
    peer = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
    client = new TcpClient(null, new Object());
    client.setRemotePort(peer.getLocalPort());
    // connectTo returns with the connection waiting in the backlog, and each test accepts it
    // later.
    client.connectTo("localhost");
    client.beginRequest();
  }

  @After
  public void tearDown() throws Exception {
    client.reset();
    peer.close();
  }

  /**
   * Returns the exception's code; fail throws, so the last return only satisfies the compiler.
   */
  private int waitCode() {
    try {
      client.waitForResponse();
      fail("a reply line came from nowhere: " + client.response);
    } catch (ProtocolException e) {
      return e.getCode();
    }
    return 0;
  }

  @Test
  public void aSilentPeerTimesOutWith201() throws Exception {
    try (Socket accepted = peer.accept()) {
      // The timeout is 1, and the window of 900 to 5000 ms asserts that the wait lasted about one
      // second.
      client.setTimeout(1);
      long start = System.currentTimeMillis();
      assertEquals(201, waitCode());
      long waited = System.currentTimeMillis() - start;
      if (waited < 900 || waited > 5000)
        fail("timed out after " + waited + " ms");
    }
  }

  @Test
  public void aPeerClosingAfterALineEndsTheNextWaitWith32000() throws Exception {
    try (Socket accepted = peer.accept()) {
      // try-with-resources writes the line and closes the socket before the client reads, so the
      // line comes ahead of the end of stream.
      accepted.getOutputStream().write("last line\r\n".getBytes("US-ASCII"));
    }
    client.waitForResponse();
    assertEquals("last line", client.response);
    // The next wait meets the end of stream and reports 32000.
    assertEquals(32000, waitCode());
  }

  @Test
  public void aRefusedConnectIsReportedWithANonzeroStatus() throws Exception {
    int closedPort;
    // Opening and closing a server socket yields a port that is free now, so a connect to it is
    // refused.
    try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
      closedPort = gone.getLocalPort();
    }
    final int[] status = {0}; // 0, success, until onConnected says otherwise
    // onConnected is overridden to record the status that connect reports before it throws.
    TcpClient refused = new TcpClient(null, new Object()) {
      @Override
      public void onConnected(int statusCode, String description) {
        status[0] = statusCode;
      }
    };
    try {
      refused.connect("localhost", closedPort);
      fail("connected to a closed port");
    } catch (ProtocolException e) {
      assertNotEquals(0, status[0]);
    }
  }
}
