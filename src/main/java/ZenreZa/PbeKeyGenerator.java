/*
 * Derives key and IV bytes from a password and salt by repeated hashing. Call the setters first.
 * deriveKey and deriveIv both run derive, which differs between them only in the id byte that
 * fills D.
 */
package ZenreZa;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The PKCS#12 key derivation (RFC 7292, appendix B.2): key bytes (id 1) and IV bytes (id 2)
 * from a password and a salt.
 */
class PbeKeyGenerator {

  /** The hash's input block size, 64 bytes for SHA-1. */
  private static final int V = 64;

  private byte[] salt = new byte[0];
  private String hashAlgorithm = "SHA1";
  private byte[] password = new byte[0];

  void setSalt(byte[] salt) {
    this.salt = salt;
  }

  void setHashAlgorithm(String name) {
    hashAlgorithm = name;
  }

  /** The password is taken as a BMPString with two zero bytes at its end; null gives none. */
  void setPassword(String pwd) {
    // For example, "ab" becomes 00 61 00 62 00 00.
    password = pwd == null ? new byte[0] : (pwd + "\0").getBytes(StandardCharsets.UTF_16BE);
  }

  byte[] deriveKey(int iterations, int count) {
    return derive(1, iterations, count);
  }

  byte[] deriveIv(int iterations, int count) {
    return derive(2, iterations, count);
  }

  private byte[] derive(int id, int iterations, int count) {
    Digest hash = Digest.create(hashAlgorithm);
    byte[] s = repeat(salt);
    byte[] p = repeat(password);
    // D (the id, V times) is followed by I (salt, then password, each repeated to whole blocks).
    byte[] di = new byte[V + s.length + p.length];
    Arrays.fill(di, 0, V, (byte) id);
    System.arraycopy(s, 0, di, V, s.length);
    System.arraycopy(p, 0, di, V + s.length, p.length);

    byte[] out = new byte[count];
    // Each round hashes D||I, then rehashes the result iterations - 1 more times, so 0 or 1
    // iterations both mean a single hash. With SHA-1 and count 24, round one gives 20 bytes and
    // round two the last 4.
    for (int done = 0; done < count; ) {
      byte[] a = hash.digest(di);
      for (int r = 1; r < iterations; r++) {
        a = hash.digest(a);
      }
      System.arraycopy(a, 0, out, done, Math.min(a.length, count - done));
      done += a.length;
      // Each block of I becomes I + B + 1, where B is the hash repeated to V bytes.
      for (int j = V; j < di.length; j += V) {
        int carry = 1;
        for (int k = V - 1; k >= 0; k--) {
          // carry starts at 1 to supply the +1. k % a.length reuses the hash, so a 20-byte SHA-1
          // value fills all 64 bytes of B.
          carry += (di[j + k] & 0xff) + (a[k % a.length] & 0xff);
          di[j + k] = (byte) carry;
          carry >>>= 8;
        }
      }
    }
    return out;
  }

  /** The data repeated to the next whole number of blocks. */
  private static byte[] repeat(byte[] data) {
    // Rounds up to a multiple of 64, so 8 bytes become 64. Empty input stays empty, so the modulo
    // below never runs on a zero length.
    byte[] r = new byte[(data.length + V - 1) / V * V];
    for (int i = 0; i < r.length; i++) {
      r[i] = data[i % data.length];
    }
    return r;
  }
}
