/*
 * Runs RC4 over a whole buffer. The mode makes no difference, since RC4 encrypts and decrypts the
 * same way.
 */
package ZenreZa;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** RC4, by the platform's cipher. */
class Rc4 {

  static byte[] crypt(byte[] data, byte[] key) throws Exception {
    Cipher cipher = Cipher.getInstance("RC4");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC4"));
    return cipher.doFinal(data);
  }
}
