/*
 * Checks Digest128 against known MD4 outputs, and CombinedDigest against the platform MD5 and
 * SHA-1. Each message is fed in two calls, so data held back between calls is used.
 */
package ZenreZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class DigestTest {

  private static String md4(String text) {
    Digest128 d = new Digest128();
    byte[] data = text.getBytes(StandardCharsets.US_ASCII);
    // Fed in two pieces, so that the buffering across calls is used.
    int half = data.length / 2;
    d.transformBlock(data, 0, half, null, 0);
    d.transformFinalBlock(data, half, data.length - half);
    // %032x pads with leading zeros, so the text is always 32 hex digits, even when the hash
    // starts with zero bits.
    return String.format("%032x", new BigInteger(1, DigestUtils.getHash(d)));
  }

  @Test
  public void md4GivesTheRfc1320Values() {
    assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", md4(""));
    assertEquals("d79e1c308aa5bbcdeea8ed63df412da9", md4("abcdefghijklmnopqrstuvwxyz"));
    // 62 bytes: too long for the length field to share the last block.
    assertEquals("043f8582f241db351ce627e153e7f0e4",
        md4("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
    // 80 bytes: a whole block, then a short tail.
    assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536",
        md4("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
  }

  @Test
  public void combinedDigestIsMd5ThenSha1() throws Exception {
    byte[] data = "The quick brown fox".getBytes(StandardCharsets.US_ASCII);
    CombinedDigest d = new CombinedDigest();
    // The first 4 bytes go through transformBlock, with data as its own output buffer, and the
    // rest through transformFinalBlock.
    d.transformBlock(data, 0, 4, data, 0);
    d.transformFinalBlock(data, 4, data.length - 4);

    // 36 bytes: the 16-byte MD5 hash first, then the 20-byte SHA-1 hash.
    byte[] expected = new byte[36];
    System.arraycopy(MessageDigest.getInstance("MD5").digest(data), 0, expected, 0, 16);
    System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, expected, 16, 20);
    assertArrayEquals(expected, DigestUtils.getHash(d));

    // reset starts a new message.
    d.reset();
    // The second message gives the same hash only if reset cleared the earlier state.
    d.transformFinalBlock(data, 0, data.length);
    assertArrayEquals(expected, DigestUtils.getHash(d));
  }
}
