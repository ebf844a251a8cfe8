/*
 * Declares four callbacks; each event type carries a code and description in public fields that
 * the firer sets.
 */
package teltetix;

/**
 * Receives the events of a Whois component.
 */
public interface WhoisEventListener extends java.util.EventListener {
  void connected(WhoisConnectedEvent e);

  void connectionStatus(WhoisConnectionStatusEvent e);

  void disconnected(WhoisDisconnectedEvent e);

  void error(WhoisErrorEvent e);
}
