/*
 * Base for keyed hashes. A subclass passes the JCA algorithm name, which is used for both the Mac
 * and its key spec, and compute streams the data through the Mac.
 */
package ZenreZa;

import java.io.InputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed hash (RFC 2104) over a whole stream, done by javax.crypto.Mac.
 */
public abstract class Hmac {

  private final Mac mac;

  protected Hmac(String algorithm, byte[] key) throws Exception {
    mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(key, algorithm));
  }

  /** Reads the stream to its end and returns the keyed hash. */
  public byte[] compute(InputStream in) throws Exception {
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      mac.update(buffer, 0, n);
    }
    // doFinal also resets the Mac, so compute can be called again with the same key.
    return mac.doFinal();
  }
}
