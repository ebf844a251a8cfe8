/*
 * Writes a stream to one file, or spreads it over numbered parts of a fixed size. The first file
 * is opened at construction and each later part when the current one is full.
 */
package ZenreZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one file, or with a maximum size above 0 a series of files base.1, base.2, ... of at
 * most that size each; SplitFileInputStream reads either back.
 */
public class SplitFileOutputStream extends OutputStream {

  private final String base;
  private final long maxFileSize;
  private final boolean overwrite;
  private OutputStream out;
  private long written;
  private int fileCount;

  public SplitFileOutputStream(String base, long maxFileSize, boolean overwrite) throws ProtocolException {
    this.base = base;
    this.maxFileSize = maxFileSize;
    this.overwrite = overwrite;
    openNext();
  }

  private void openNext() throws ProtocolException {
    String path = maxFileSize > 0 ? base + "." + (fileCount + 1) : base;
    // An existing file is not replaced unless overwrite is set (code 8). A file that cannot be
    // opened fails with code 3.
    if (!overwrite && new File(path).exists()) {
      throw new ProtocolException(8, "File \"" + path + "\" exists and Overwrite is set to false.");
    }
    try {
      out = new FileOutputStream(path);
    }
    catch (IOException e) {
      throw new ProtocolException(3, "Cannot create file \"" + path + "\".");
    }
    fileCount++;
    written = 0;
  }

  public int getFileCount() {
    return fileCount;
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      // A new part opens only when the current one is full and bytes remain, so a write that
      // exactly fills a part creates no empty next part. With a limit of 100, 250 bytes give parts
      // of 100, 100 and 50.
      if (maxFileSize > 0 && written == maxFileSize) {
        out.close();
        openNext();
      }
      int n = maxFileSize > 0 ? (int) Math.min(len, maxFileSize - written) : len;
      out.write(b, off, n);
      written += n;
      off += n;
      len -= n;
    }
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
