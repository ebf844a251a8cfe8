/*
 * HMAC with SHA-1, using the platform algorithm name HmacSHA1.
 */
package ZenreZa;

/**
 * HMAC-SHA1.
 */
public class HmacSha1 extends Hmac {

  public HmacSha1(byte[] key) throws Exception {
    super("HmacSHA1", key);
  }
}
