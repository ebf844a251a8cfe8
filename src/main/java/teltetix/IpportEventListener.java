/*
 * Declares the six callbacks Ipport calls on its single listener; whatever any of them except
 * error throws is caught and reported through error.
 */
package teltetix;

/**
 * Receives the events of an Ipport.
 */
public interface IpportEventListener extends java.util.EventListener {
  public void connected(IpportConnectedEvent e);
  public void connectionStatus(IpportConnectionStatusEvent e);
  public void dataIn(IpportDataInEvent e);
  public void disconnected(IpportDisconnectedEvent e);
  public void error(IpportErrorEvent e);
  public void readyToSend(IpportReadyToSendEvent e);
}
