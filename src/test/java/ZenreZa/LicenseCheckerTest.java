/*
 * Calls the runtime key check with no key and with a placeholder key, and expects both calls to
 * throw with a message that names the calling class as the component and holds a code and a node
 * id.
 */
package ZenreZa;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** No licence is installed on a build machine: the gate must refuse every caller. */
public class LicenseCheckerTest {
  @Test
  public void refusesMissingAndPlaceholderRuntimeKeys() {
    for (String key : new String[] {null, "YOUR_TELTETIX_RUNTIME_LICENSE"}) {
      try {
        LicenseChecker.checkRuntimeKey(53, LicenseCheckerTest.class, key);
        fail("passed the gate with key " + key);
      } catch (RuntimeException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(
            "(ZenreZa.LicenseCheckerTest component). Could not find a valid license"));
        assertTrue(e.getMessage(), e.getMessage().contains("[code: G, nodeid: "));
      }
    }
  }
}
