/*
 * Carries only its source; Ipport fires it after connected reports status 0.
 */
package teltetix;

/**
 * Fired after a successful connect, when data can be sent.
 */
public class IpportReadyToSendEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public IpportReadyToSendEvent(Object source) {
    super(source);
  }
}
