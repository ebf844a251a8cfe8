/*
 * Factory and field setters for BlockCipher, plus cached access to the completed value of a
 * Digest.
 */
package ZenreZa;

/** Makes block ciphers and sets them up, and reads the value of a digest. */
class DigestUtils {

  static BlockCipher getCipher(String name) {
    // Names must match exactly, so "3DES" is refused with ProtocolException 202.
    if (!name.equals("3des") && !name.equals("rc2")) {
      throw new ProtocolException(202, "Unknown cipher: " + name + ".");
    }
    return new BlockCipher(name);
  }

  static void setMode(BlockCipher cipher, int mode) {
    cipher.mode = mode;
  }

  static void setPadding(BlockCipher cipher, int padding) {
    cipher.padding = padding;
  }

  static void setKeySize(BlockCipher cipher, int bits) {
    cipher.keySize = bits;
  }

  /** The digest's value, completed first when data was added since it was last completed. */
  static byte[] getHash(Digest digest) {
    // Completing uses up the data added so far, so later calls return the cached value until
    // transformBlock clears it.
    if (digest.hashValue == null) {
      digest.hashValue = digest.digest();
    }
    return digest.hashValue;
  }
}
