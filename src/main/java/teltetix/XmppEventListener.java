/*
 * Declares eleven callbacks, one per event type; an implementing class must define all eleven,
 * even those it ignores, because the interface gives none a default body.
 */
package teltetix;

import java.util.EventListener;

/** The events of a XMPP client; DefaultXmppEventListener ignores them all. */
public interface XmppEventListener extends EventListener {
  void buddyUpdate(XmppBuddyUpdateEvent e);

  void connected(XmppConnectedEvent e);

  void connectionStatus(XmppConnectionStatusEvent e);

  void disconnected(XmppDisconnectedEvent e);

  void error(XmppErrorEvent e);

  void IQ(XmppIQEvent e);

  void messageIn(XmppMessageInEvent e);

  void PITrail(XmppPITrailEvent e);

  void presence(XmppPresenceEvent e);

  void subscriptionRequest(XmppSubscriptionRequestEvent e);

  void sync(XmppSyncEvent e);
}
