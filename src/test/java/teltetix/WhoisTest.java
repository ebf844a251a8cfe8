/*
 * Robolectric tests of Whois. The first checks that a query with no licence key is refused with a
 * RuntimeException and leaves the result empty and the component idle. The second skips the
 * licence check by setting the private licenseChecked field through reflection and points the
 * private engine's remote port at a local WhoisStandIn server. It then checks the record text and
 * the sequence of connect and disconnect events that one lookup produces.
 */
package teltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ZenreZa.WhoisClient;
import ZenreZa.WhoisStandIn;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhoisTest {
  /** With no key and no Context the query is refused by the licence gate before any lookup. */
  @Test
  public void queryWithoutLicenceIsRefused() throws Exception {
    Whois whois = new Whois();
    try {
      whois.query("example.com");
      fail("query passed the licence gate without a key");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Could not find a valid license"));
    }
    // After the refusal getDomainInfo gives an empty string rather than null, and isIdle is true,
    // so a refused query leaves no lookup half started.
    assertEquals("", whois.getDomainInfo());
    assertTrue(whois.isIdle());
  }

  /**
   * Behind the gate (the test sets the checked flag), a lookup asks the registry, follows it to
   * the registrar and gives the events to the listener; the engine's port is pointed at the
   * stand-in, as Whois has no setting for it.
   */
  @Test
  public void lookupFollowsTheRegistryToTheRegistrar() throws Exception {
    WhoisStandIn server = new WhoisStandIn();
    try {
      Whois whois = new Whois();
      // Both reflective accesses depend on the private field names licenseChecked and engine;
      // renaming either in Whois makes field() throw NoSuchFieldException.
      field("licenseChecked").setBoolean(whois, true);
      ((WhoisClient) field("engine").get(whois)).setRemotePort(server.port);
      final List<String> events = new ArrayList<>();
      whois.addWhoisEventListener(new WhoisEventListener() {
        public void connected(WhoisConnectedEvent e) { events.add("connected " + e.statusCode); }
        public void connectionStatus(WhoisConnectionStatusEvent e) { }
        public void disconnected(WhoisDisconnectedEvent e) { events.add("disconnected " + e.statusCode); }
        public void error(WhoisErrorEvent e) { events.add("error " + e.errorCode); }
      });
      whois.setDefaultServer("localhost");
      whois.query("example.com");

      assertEquals("localhost", whois.getServer());
      // Every expected line ends with CRLF, so the record text is compared exactly as it came over
      // the connection.
      assertEquals("Domain Name: EXAMPLE.COM\r\n"
          + "Registrar: Example Registrar, Inc.\r\n"
          + "Registrant Organization: Example Registrant\r\n"
          + "Name Server: NS1.EXAMPLE.NET\r\n"
          + "Name Server: NS2.EXAMPLE.NET\r\n", whois.getDomainInfo());
      assertTrue(whois.isIdle());
      // Two connected/disconnected pairs, all with status code 0, match the two servers the lookup
      // asks. connectionStatus events are ignored, so their number does not affect this check.
      assertEquals("[connected 0, disconnected 0, connected 0, disconnected 0]", events.toString());
    } finally {
      server.stop();
    }
  }

  /**
   * Finds a field declared on Whois itself, private ones included, and opens it for both reading
   * and writing.
   */
  private static Field field(String name) throws Exception {
    Field f = Whois.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
