/*
 * Picks a decrypting transform by name: "3des" gives TripleDesCipher and any other name RC2 with
 * keySize effective bits. mode and padding pass through to BlockCipherTransform, which does the
 * chaining and unpadding.
 */
package ZenreZa;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A block cipher by name ("3des" or "rc2") with the settings DigestUtils gives it. */
class BlockCipher {

  final String name;
  int mode;
  int padding;
  /** RC2's effective key bits. */
  int keySize;

  BlockCipher(String name) {
    this.name = name;
  }

  BlockCipherTransform init(byte[] key, byte[] iv) throws Exception {
    if (name.equals("3des")) {
      return new TripleDesCipher(key, iv, mode, padding);
    }
    return new Rc2Cipher(key, iv, mode, padding, keySize);
  }

  /** RC2 by the platform's cipher, a block at a time. */
  private static class Rc2Cipher extends BlockCipherTransform {

    /**
     * ECB without padding so each call decrypts exactly one 8-byte block; chaining is left to the
     * base class.
     */
    private final Cipher cipher = Cipher.getInstance("RC2/ECB/NoPadding");

    Rc2Cipher(byte[] key, byte[] iv, int mode, int padding, int keyBits) throws Exception {
      super(iv, 8, 8, mode, padding);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC2"),
          new RC2ParameterSpec(keyBits));
      // Only decryption is set up; canEncrypt stays false.
      canDecrypt = true;
    }

    @Override
    protected void transformBlock() throws Exception {
      cipher.doFinal(block, 0, block.length, block, 0);
    }
  }
}
