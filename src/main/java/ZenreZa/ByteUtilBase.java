/*
 * Shares byte constants for carriage return plus line feed, space and tab; LINE_BREAK is the very
 * same array as CRLF_BYTES.
 */
package ZenreZa;

/**
 * Base of ByteUtil: the byte constants that ByteUtil and its subclasses use unqualified.
 */
public class ByteUtilBase {

  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final byte[] CRLF_BYTES = {13, 10};
  /** Ends each block of PEM text. */
  public static final byte[] LINE_BREAK = CRLF_BYTES;
  public static final byte[] SPACE_BYTES = {32};
  public static final byte[] TAB_BYTES = {9};
}
