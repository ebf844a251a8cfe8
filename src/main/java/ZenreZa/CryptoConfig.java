package ZenreZa;

import java.security.Provider;
import java.security.Security;

/**
 * The crypto settings shared by all components: FIPS mode and the JCA provider to use.
 */
public class CryptoConfig {
  private static boolean fipsCompliant = false;
  private static Provider provider = null;

  public static void setFipsCompliant(boolean value) {
    fipsCompliant = value;
  }

  /** The chosen provider, or the first one installed when none was chosen. */
  public static Provider getProvider() {
    return provider != null ? provider : Security.getProviders()[0];
  }

  /** Takes a Provider, or the name of an installed one. */
  public static void setProvider(Object nameOrProvider) {
    if (nameOrProvider instanceof Provider)
      provider = (Provider) nameOrProvider;
    else {
      Provider named = Security.getProvider(String.valueOf(nameOrProvider));
      if (named == null)
        throw new ProtocolException(202, "Unknown crypto provider \"" + nameOrProvider + "\".");
      provider = named;
    }
  }
}
