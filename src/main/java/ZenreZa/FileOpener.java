/*
 * Opens a named file for reading and writing, and creates it when it does not exist.
 */
package ZenreZa;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens local output files for the engines.
 */
public class FileOpener {
  /** Creates the file, or empties it, for writing; size is the expected length. */
  public static RandomAccessFile open(String name, long size) throws IOException {
    RandomAccessFile file = new RandomAccessFile(name, "rw");
    // Truncating drops the old content, so nothing from a longer earlier file remains past what is
    // written.
    file.setLength(0);
    return file;
  }
}
