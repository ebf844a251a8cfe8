/*
 * Carries a status code and description that Ipport copies from the engine callback, leaving out
 * its connection event name and parameter.
 */
package teltetix;

/**
 * Fired on a step of the connection set-up.
 */
public class IpportConnectionStatusEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public int statusCode;
  public String description;

  public IpportConnectionStatusEvent(Object source) {
    super(source);
  }
}
