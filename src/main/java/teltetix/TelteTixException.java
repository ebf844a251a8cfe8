/*
 * Public operations rethrow engine failures as this checked type; getCause returns the original
 * ProtocolException for details beyond its message.
 */
package teltetix;

import ZenreZa.ProtocolException;

/**
 * The error of the public components: wraps an engine's ProtocolException and keeps its message.
 */
public class TelteTixException extends Exception {
  private static final long serialVersionUID = 1L;

  public TelteTixException(ProtocolException cause) {
    super(cause.getMessage(), cause);
  }
}
