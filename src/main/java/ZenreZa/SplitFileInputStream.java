/*
 * Joins a single file, or a numbered series of parts, into one input stream. The constructor
 * prefers the plain file; otherwise openNext opens part 1. read moves on to the next part each
 * time the current one ends.
 */
package ZenreZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file that spec names, or when there is none the series spec.1, spec.2, ... that
 * SplitFileOutputStream writes, as one stream.
 */
public class SplitFileInputStream extends InputStream {

  private final String spec;
  private InputStream in;
  private int fileCount;
  private boolean single;

  public SplitFileInputStream(String spec) throws IOException {
    this.spec = spec;
    if (new File(spec).isFile()) {
      in = new FileInputStream(spec);
      fileCount = 1;
      single = true;
    }
    else if (!openNext()) {
      throw new ProtocolException(4, "Cannot open file \"" + spec + "\".");
    }
  }

  private boolean openNext() throws IOException {
    File next = new File(spec + "." + (fileCount + 1));
    // A plain file is never followed by parts, and a missing next part ends the series. With
    // a.bin.1 and a.bin.2 present, reading stops after part 2.
    if (single || !next.isFile()) {
      return false;
    }
    if (in != null) {
      in.close();
    }
    in = new FileInputStream(next);
    fileCount++;
    return true;
  }

  public int getFileCount() {
    return fileCount;
  }

  @Override
  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n;
    // The loop skips an empty part instead of ending the stream early.
    while ((n = in.read(b, off, len)) == -1) {
      if (!openNext()) {
        return -1;
      }
    }
    return n;
  }

  @Override
  public int available() throws IOException {
    return in.available();
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
