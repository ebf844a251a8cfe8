/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppConnectionStatusEvent extends EventObject {
  public XmppConnectionStatusEvent(Object source) {
    super(source);
  }
}
