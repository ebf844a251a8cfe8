/*
 * Declares the three callbacks Udpport calls; failures in dataIn and readyToSend are reported
 * through error.
 */
package teltetix;

/**
 * Receives the events of a Udpport.
 */
public interface UdpportEventListener extends java.util.EventListener {
  public void dataIn(UdpportDataInEvent e);
  public void error(UdpportErrorEvent e);
  public void readyToSend(UdpportReadyToSendEvent e);
}
