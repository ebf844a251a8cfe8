/*
 * Declares seven callbacks, one per event type; an implementing class must define each of them,
 * since none has a default body.
 */
package teltetix;

import java.util.EventListener;

/** The events of an SMPP client; DefaultSmppEventListener ignores them all. */
public interface SmppEventListener extends EventListener {
  void connected(SmppConnectedEvent e);

  void connectionStatus(SmppConnectionStatusEvent e);

  void disconnected(SmppDisconnectedEvent e);

  void error(SmppErrorEvent e);

  void messageIn(SmppMessageInEvent e);

  void messageStatus(SmppMessageStatusEvent e);

  void PITrail(SmppPITrailEvent e);
}
