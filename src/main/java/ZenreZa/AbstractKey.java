/*
 * Holds a key pair as the platform's PublicKey and PrivateKey types, with keyType naming its kind;
 * subclasses fill both keys and get a KeyFactory through getKeyFactory.
 */
package ZenreZa;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/** A key pair built from key data, as the platform's key objects. */
abstract class AbstractKey {

  /** The kind of key: 2 is DSA. */
  protected int keyType;
  protected PublicKey publicKey;
  protected PrivateKey privateKey;

  /** The factory for the algorithm, from the named provider or, when none is named, any. */
  protected KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
    // A null provider and an empty one both fall back to the platform's provider search, so
    // callers may pass either.
    return provider == null || provider.length() == 0
        ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
  }
}
