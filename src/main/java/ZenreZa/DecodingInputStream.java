/*
 * Passes every read straight through to the wrapped stream, adding nothing to FilterInputStream.
 */
package ZenreZa;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The input of a file that NetworkClient reads in read mode 1.
 */
public class DecodingInputStream extends FilterInputStream {
  public DecodingInputStream(InputStream in) {
    super(in);
  }
}
