/*
 * Collects bytes in an array that grows when full, keeping the used length apart from the array
 * size, and offers search, slicing and removal over that used region. Text goes in through
 * ByteUtil.getBytes and comes out through toText, which uses the charset kept by setCharset.
 */
package ZenreZa;

import java.io.UnsupportedEncodingException;

/**
 * A growable byte buffer. Strings are appended in the platform charset; toText decodes the
 * contents with the charset set by setCharset.
 */
public class ByteBuilder {

  private byte[] buf = new byte[64];
  private int count = 0;
  /**
   * Empty means no charset was set, and toText then falls back to the platform default.
   */
  private String charset = "";

  public ByteBuilder append(byte[] b) {
    return append(b, 0, b.length);
  }

  public ByteBuilder append(byte[] b, int off, int len) {
    if (count + len > buf.length) {
      // Growing to the larger of double the size or the exact need keeps repeated appends cheap;
      // e.g. a 64-byte array holding 60 bytes, given 100 more, grows to 160.
      byte[] grown = new byte[Math.max(buf.length * 2, count + len)];
      System.arraycopy(buf, 0, grown, 0, count);
      buf = grown;
    }
    System.arraycopy(b, off, buf, count, len);
    count += len;
    return this;
  }

  public ByteBuilder append(String s) {
    return append(ByteUtil.getBytes(s));
  }

  public int length() {
    return count;
  }

  public void clear() {
    count = 0;
  }

  /** Replaces the contents with a copy of the given bytes. */
  public void reset(byte[] b) {
    count = 0;
    append(b);
  }

  /** The backing array; only its first length() bytes are valid. */
  public byte[] rawBytes() {
    return buf;
  }

  public int byteAt(int index) {
    // Returns the signed byte, -128 to 127, unmasked.
    return buf[index];
  }

  public byte[] toByteArray() {
    return subRange(0, count);
  }

  /** The bytes from start to end; a negative start counts as 0. */
  public byte[] subRange(int start, int end) {
    start = Math.max(start, 0);
    // Only start is clamped, so end must be at least start and within the array.
    byte[] out = new byte[end - start];
    System.arraycopy(buf, start, out, 0, out.length);
    return out;
  }

  public byte[] bytesFrom(int start) {
    return subRange(start, count);
  }

  /** Cuts the contents to the given length; a negative length counts as 0. */
  public ByteBuilder truncate(int length) {
    // A length above the current count leaves the contents unchanged; e.g. truncate(10) on 4 bytes
    // keeps all 4.
    count = Math.max(0, Math.min(length, count));
    return this;
  }

  /** Removes len bytes at off, moving the rest down. */
  public void remove(int off, int len) {
    // Precondition: off + len must not exceed length().
    System.arraycopy(buf, off + len, buf, off, count - off - len);
    count -= len;
  }

  public int indexOf(byte[] pattern) {
    return indexOf(pattern, 0);
  }

  public int indexOf(byte[] pattern, int from) {
    // The last start tried is count - pattern.length, so a pattern longer than the contents gives
    // -1 and no read passes the used bytes; an empty pattern matches at the clamped from.
    for (int i = Math.max(from, 0); i <= count - pattern.length; i++) {
      if (matchesAt(buf, i, pattern)) {
        return i;
      }
    }
    return -1;
  }

  public int lastIndexOf(byte[] pattern) {
    // Scanning down from the last place a full match fits finds the rightmost occurrence first.
    for (int i = count - pattern.length; i >= 0; i--) {
      if (matchesAt(buf, i, pattern)) {
        return i;
      }
    }
    return -1;
  }

  public void setCharset(String charset) {
    this.charset = charset != null ? charset : "";
  }

  /** The contents decoded with the set charset, or the platform one when none is set. */
  public String toText() throws ProtocolException {
    if (charset.length() == 0) {
      return toString();
    }
    try {
      return new String(buf, 0, count, charset);
    }
    catch (UnsupportedEncodingException e) {
      // An unknown charset name surfaces as a ProtocolException wrapping the encoding error.
      throw new ProtocolException(e);
    }
  }

  @Override
  public String toString() {
    return new String(buf, 0, count);
  }

  public static boolean startsWith(byte[] data, byte[] prefix) {
    return data.length >= prefix.length && matchesAt(data, 0, prefix);
  }

  public static boolean endsWith(byte[] data, byte[] suffix) {
    return data.length >= suffix.length && matchesAt(data, data.length - suffix.length, suffix);
  }

  private static boolean matchesAt(byte[] data, int at, byte[] pattern) {
    for (int j = 0; j < pattern.length; j++) {
      if (data[at + j] != pattern[j]) {
        return false;
      }
    }
    return true;
  }
}
