/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppDisconnectedEvent extends EventObject {
  public XmppDisconnectedEvent(Object source) {
    super(source);
  }
}
