/*
 * Runs the platform's DESede cipher on a single block, building its 24-byte key from three 8-entry
 * int arrays.
 */
package ZenreZa;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Triple DES (encrypt, decrypt, encrypt) on one 8-byte block in place, by the platform. */
class TripleDes {

  static void encryptBlock(byte[] block, int[] k1, int[] k2, int[] k3) throws Exception {
    run(Cipher.ENCRYPT_MODE, block, k1, k2, k3);
  }

  static void decryptBlock(byte[] block, int[] k1, int[] k2, int[] k3) throws Exception {
    run(Cipher.DECRYPT_MODE, block, k1, k2, k3);
  }

  private static void run(int direction, byte[] block, int[] k1, int[] k2, int[] k3)
      throws Exception {
    byte[] key = new byte[24];
    for (int i = 0; i < 8; i++) {
      // Only the low 8 bits of each int are kept, and the key is laid out as k1, k2, k3.
      key[i] = (byte) k1[i];
      key[8 + i] = (byte) k2[i];
      key[16 + i] = (byte) k3[i];
    }
    Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
    cipher.init(direction, new SecretKeySpec(key, "DESede"));
    // ECB without padding needs exactly 8 bytes; the output overwrites the input in the same
    // array.
    cipher.doFinal(block, 0, 8, block, 0);
  }
}
