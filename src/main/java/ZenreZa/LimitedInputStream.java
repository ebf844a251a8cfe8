/*
 * Wraps an input stream so that reading starts after a skipped prefix and stops after at most a
 * given number of bytes, where -1 means no limit.
 */
package ZenreZa;

import java.io.IOException;
import java.io.InputStream;

class LimitedInputStream
    extends InputStream {
  private IOException pendingError = null;
  private boolean closeSource = true;
  private InputStream source;
  private long remaining;
  
  LimitedInputStream(InputStream input, long skipBytes, long maxBytes, boolean shouldClose) {
    source = input;
    try {
      // A short or failed skip is not thrown here; it is stored and thrown by every read.
      if (input.skip(skipBytes) != skipBytes)
        pendingError = new IOException();
    }
    catch (IOException e) {
      pendingError = e;
    }
    remaining = maxBytes;
    closeSource = shouldClose;
  }
  
  public int read() throws IOException {
    if (pendingError != null)
      throw pendingError;
    int result;
    // -1 turns the count off; otherwise each byte read lowers it, and at 0 read reports end of
    // stream.
    if (remaining == -1)
      result = source.read();
    else if (remaining > 0) {
      --remaining;
      result = source.read();
    }
    else
      result = -1;
    return result;
  }
  
  public void close() throws IOException {
    if (closeSource)
      source.close();
  }
}
