/*
 * HMAC with MD5, using the platform algorithm name HmacMD5.
 */
package ZenreZa;

/**
 * HMAC-MD5.
 */
public class HmacMd5 extends Hmac {

  public HmacMd5(byte[] key) throws Exception {
    super("HmacMD5", key);
  }
}
