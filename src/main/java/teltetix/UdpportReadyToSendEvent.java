/*
 * Carries only its source; Udpport fires it after setActive(true) opens an inactive port.
 */
package teltetix;

/**
 * Fired when the port is active and datagrams can be sent.
 */
public class UdpportReadyToSendEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public UdpportReadyToSendEvent(Object source) {
    super(source);
  }
}
