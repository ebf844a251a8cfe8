/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppPresenceEvent extends EventObject {
  public XmppPresenceEvent(Object source) {
    super(source);
  }
}
