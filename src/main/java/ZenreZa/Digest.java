/*
 * Wraps a platform MessageDigest behind a block-style interface. create looks up the algorithm and
 * returns an anonymous subclass whose reset, update and digest pass straight to it. transformBlock
 * and transformFinalBlock feed data through update, and hashValue caches the result of the last
 * completion until more data is added.
 */
package ZenreZa;

import java.security.MessageDigest;

/**
 * A hash fed in pieces: transformBlock adds data, transformFinalBlock adds the last piece and
 * completes the value, which DigestUtils.getHash returns.
 */
public abstract class Digest {

  /** Size of the value. */
  protected int hashSize;

  /** The completed value; null while data is still being added. */
  protected byte[] hashValue;

  /** A digest by name: "MD5", "SHA1", "SHA-256" and the rest that the platform has. */
  public static Digest create(String name) {
    final MessageDigest md;
    try {
      // Only "SHA1", in any case, is changed to the platform name "SHA-1"; every other name goes
      // to MessageDigest unchanged, and a failed lookup becomes ProtocolException 202.
      md = MessageDigest.getInstance(name.equalsIgnoreCase("SHA1") ? "SHA-1" : name);
    }
    catch (Exception ex) {
      throw new ProtocolException(ex, 202, "Unknown hash algorithm: " + name + ".");
    }
    Digest d = new Digest() {
      @Override
      public void reset() {
        md.reset();
      }

      @Override
      protected void update(byte[] data, int index, int length) {
        md.update(data, index, length);
      }

      @Override
      protected byte[] digest() {
        return md.digest();
      }
    };
    d.hashSize = md.getDigestLength();
    return d;
  }

  public abstract void reset();

  protected abstract void update(byte[] data, int index, int length);

  /** Completes the value; the data added so far is used up. */
  protected abstract byte[] digest();

  /** Adds data and copies it to the output, when one is given. */
  public void transformBlock(byte[] in, int offset, int length, byte[] out, int outOffset) {
    // Clearing the cached value makes DigestUtils.getHash complete the digest again instead of
    // returning an old value.
    hashValue = null;
    update(in, offset, length);
    if (out != null) {
      System.arraycopy(in, offset, out, outOffset, length);
    }
  }

  public void transformFinalBlock(byte[] in, int offset, int length) {
    update(in, offset, length);
    hashValue = digest();
  }

  /** The value of the given data alone. */
  public byte[] digest(byte[] data) {
    transformFinalBlock(data, 0, data.length);
    return hashValue;
  }
}
