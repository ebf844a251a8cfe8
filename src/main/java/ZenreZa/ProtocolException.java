/*
 * Carries a numeric code next to the message so callers can branch on it. Wrapping keeps the code
 * of a wrapped ProtocolException and uses 0 for any other cause.
 */
package ZenreZa;

/**
 * The error of every engine: a message with a numeric code (201 timeout, 202 bad argument,
 * 32000 connection closed, 32001 connect failed, ...). Unchecked, since many engines throw it
 * from methods that declare nothing.
 */
public class ProtocolException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final int code;

  public ProtocolException(int code, String message) {
    super(message);
    this.code = code;
  }

  /** Wraps a cause; a ProtocolException cause keeps its code and message. */
  public ProtocolException(Exception cause) {
    // For example, wrapping an IOException that has no message gives code 0 and the text
    // "java.io.IOException".
    this(cause, codeOf(cause), describe(cause));
  }

  /**
   * Lets the caller choose the code and text while keeping the cause for the stack trace.
   */
  public ProtocolException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /** Readable text for any error: its message, or its class name when it has none. */
  public static String describe(Throwable e) {
    String message = e.getMessage();
    return message != null ? message : e.getClass().getName();
  }

  /** The code of a ProtocolException, otherwise 0. */
  public static int codeOf(Throwable e) {
    return e instanceof ProtocolException ? ((ProtocolException) e).getCode() : 0;
  }
}
