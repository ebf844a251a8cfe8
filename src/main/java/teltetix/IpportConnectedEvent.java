/*
 * Carries the engine's connect result; Ipport sets the public statusCode and description right
 * after construction, before the listener sees it.
 */
package teltetix;

/**
 * Fired when a connection completes or fails; statusCode 0 and "OK" mean success.
 */
public class IpportConnectedEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public int statusCode;
  public String description;

  public IpportConnectedEvent(Object source) {
    super(source);
  }
}
