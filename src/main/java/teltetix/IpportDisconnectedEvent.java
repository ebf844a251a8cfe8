/*
 * Carries the engine's disconnect status code and description, which Ipport sets after
 * construction.
 */
package teltetix;

/**
 * Fired when the connection ends.
 */
public class IpportDisconnectedEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public int statusCode;
  public String description;

  public IpportDisconnectedEvent(Object source) {
    super(source);
  }
}
