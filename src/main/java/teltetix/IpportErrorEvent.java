/*
 * Carries an error code and description; Ipport uses code -1 when a listener callback throws.
 */
package teltetix;

/**
 * Fired on an error that no call can throw.
 */
public class IpportErrorEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public int errorCode;
  public String description;

  public IpportErrorEvent(Object source) {
    super(source);
  }
}
