/*
 * Carries one datagram's bytes and sender address, set by Udpport; the sender's port is not
 * included.
 */
package teltetix;

/**
 * Fired with each datagram that arrives and its sender's address.
 */
public class UdpportDataInEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public byte[] datagram;
  public String sourceAddress;

  public UdpportDataInEvent(Object source) {
    super(source);
  }
}
