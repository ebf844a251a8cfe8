/*
 * Keeps process-wide static crypto settings; setProvider accepts a Provider or looks one up by
 * name and rejects an unknown name with error 202, leaving the previous provider in place.
 */
package ZenreZa;

import java.security.Provider;
import java.security.Security;

/**
 * The library-wide crypto settings that ComponentBase's configuration reads and sets: the FIPS
 * flag and the security provider, given by name or as a Provider.
 */
public class CryptoConfig {

  private static boolean fipsCompliant;
  private static Provider provider;

  public static void setFipsCompliant(boolean value) {
    fipsCompliant = value;
  }

  /** The provider that was set, else the platform's first one. */
  public static Provider getProvider() {
    // With nothing set, the first provider in the platform's preference order is used.
    return provider != null ? provider : Security.getProviders()[0];
  }

  public static void setProvider(Object nameOrProvider) throws ProtocolException {
    // Any non-Provider is turned into a name with String.valueOf, so null looks up the name
    // "null".
    Provider p = nameOrProvider instanceof Provider
        ? (Provider) nameOrProvider : Security.getProvider(String.valueOf(nameOrProvider));
    if (p == null) {
      throw new ProtocolException(202, "Unknown crypto provider \"" + nameOrProvider + "\".");
    }
    provider = p;
  }
}
