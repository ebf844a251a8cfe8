/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppSubscriptionRequestEvent extends EventObject {
  public XmppSubscriptionRequestEvent(Object source) {
    super(source);
  }
}
