package teltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
    assertEquals("", whois.getDomainInfo());
    assertTrue(whois.isIdle());
  }
}
