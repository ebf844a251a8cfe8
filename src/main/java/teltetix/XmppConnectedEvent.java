/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppConnectedEvent extends EventObject {
  public XmppConnectedEvent(Object source) {
    super(source);
  }
}
