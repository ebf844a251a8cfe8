package ZenreZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The branches of a WHOIS lookup in WhoisClient, against the stand-in; WhoisTest runs the whole job. */
public class WhoisClientTest {
  private static WhoisStandIn server;

  /** Records the events, as the owning component receives them. */
  static class Sink implements WhoisComponent {
    final List<String> events = new ArrayList<>();

    public void fireConnected(int statusCode, String description) {
      events.add("connected " + statusCode);
    }

    public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    }

    public void fireDisconnected(int statusCode, String description) {
      events.add("disconnected " + statusCode);
    }

    public void fireError(int errorCode, String description) {
      events.add("error " + errorCode);
    }
  }

  private Sink sink;
  private WhoisClient whois;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new WhoisStandIn();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void setUp() {
    sink = new Sink();
    whois = new WhoisClient(sink, sink);
    whois.setServer("localhost");
    whois.setRemotePort(server.port);
    whois.setTimeout(10);
  }

  @Test
  public void aKnownRegistrarSkipsTheRegistry() {
    whois.setReferralServer("localhost");
    whois.query("example.com");

    assertTrue(whois.getDomainInfo(), whois.getDomainInfo().startsWith("Domain Name: EXAMPLE.COM\r\nRegistrar: "));
    assertEquals("[connected 0, disconnected 0]", sink.events.toString());
  }

  @Test
  public void aRegistryAnswerWithoutRegistrarIsError125() {
    try {
      whois.query("unlisted.example");
      fail("no registrar, yet the query passed");
    } catch (ProtocolException e) {
      assertEquals(125, e.getCode());
    }
    assertTrue(whois.isIdle());
    assertEquals("", whois.getReferralServer());
  }
}
