/*
 * Callbacks a WHOIS engine makes to its owner on connect, status changes, disconnect and errors.
 */
package ZenreZa;

/**
 * The event sink of a WhoisClient: the component that owns the engine.
 */
public interface WhoisComponent {
  void fireConnected(int statusCode, String description);

  void fireConnectionStatus(String connectionEvent, int statusCode, String description);

  void fireDisconnected(int statusCode, String description);

  void fireError(int errorCode, String description);
}
