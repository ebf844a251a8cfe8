/*
 * Reads and writes DER elements over one byte array. A reading stream moves position through its
 * window. readElement parses one tag-and-length header and returns a child stream over the same
 * buffer, whose window is exactly that element's contents and whose mark holds the tag, so nested
 * structures are read by calling readElement on the child. A writing stream starts empty and grows
 * end as write appends whole elements; toByteArray copies the window out.
 */
package ZenreZa;

import java.util.Arrays;

/**
 * A window over DER data. Reading takes the next element and gives a stream over its contents
 * whose mark is the element's tag; writing appends whole elements (tag, length, contents).
 */
class DerStream {

  /**
   * Child streams from readElement share this array; write may replace it with a larger copy.
   */
  private byte[] buffer;
  private int offset;
  private int end;
  private int position;
  private int mark;

  /** An empty stream to write to. */
  public DerStream() {
    this(new byte[64], 0, 0, 0);
  }

  /** A stream that reads the given data. */
  public DerStream(byte[] data) {
    this(data, 0, data.length, 0);
  }

  private DerStream(byte[] data, int start, int stop, int tag) {
    buffer = data;
    offset = start;
    end = stop;
    position = start;
    mark = tag;
  }

  /** Reads the next element and returns a stream over its contents, marked with its tag. */
  DerStream readElement() throws ProtocolException {
    if (end - position < 2) {
      throw new ProtocolException(224, "Invalid DER data: element expected.");
    }
    int tag = buffer[position] & 0xff;
    int p = position + 1;
    int len = buffer[p++] & 0xff;
    // Above 0x80 the low bits count the length bytes that follow; 0x80 itself (an indefinite
    // length) is not DER.
    if (len >= 0x80) {
      int n = len & 0x7f;
      if (n == 0 || n > 3 || end - p < n) {
        throw new ProtocolException(224, "Invalid DER data: bad length.");
      }
      // Length bytes are big-endian: 0x82 0x01 0x00 gives n = 2 and len = 256, and with at most
      // three bytes len stays below 2^24, so the int cannot overflow.
      for (len = 0; n > 0; n--) {
        len = (len << 8) | (buffer[p++] & 0xff);
      }
    }
    // This check follows the header, so a length that claims more bytes than the window holds
    // fails here rather than giving a child stream that runs past end.
    if (len > end - p) {
      throw new ProtocolException(224, "Invalid DER data: element runs past its end.");
    }
    position = p + len;
    return new DerStream(buffer, p, p + len, tag);
  }

  /** True when no element is left to read. */
  boolean isEmpty() {
    return position >= end;
  }

  /** Skips whatever is left unread. */
  void endElement() {
    position = end;
  }

  /** Sets the tag under which this stream's data is written as one element. */
  void wrap(int tag) {
    mark = tag;
  }

  int getMark() {
    return mark;
  }

  byte[] getBuffer() {
    return buffer;
  }

  int getOffset() {
    return offset;
  }

  int getLength() {
    return end - offset;
  }

  /** A copy of the data in the window. */
  byte[] toByteArray() {
    return Arrays.copyOfRange(buffer, offset, end);
  }

  /** Appends one element with the given tag and contents. */
  void write(byte[] data, int off, int len, int tag) {
    // Six spare bytes cover the tag and the longest length header (one count byte plus three);
    // growth at least doubles, which keeps repeated appends cheap.
    if (end + len + 6 > buffer.length) {
      buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, end + len + 6));
    }
    buffer[end++] = (byte) tag;
    if (len < 0x80) {
      buffer[end++] = (byte) len;
    }
    else {
      // Uses the fewest big-endian bytes: len 200 writes 0x81 0xC8, and len 300 writes 0x82 0x01
      // 0x2C.
      int n = len > 0xffff ? 3 : len > 0xff ? 2 : 1;
      buffer[end++] = (byte) (0x80 | n);
      for (int shift = 8 * (n - 1); shift >= 0; shift -= 8) {
        buffer[end++] = (byte) (len >>> shift);
      }
    }
    System.arraycopy(data, off, buffer, end, len);
    end += len;
  }
}
