/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppBuddyUpdateEvent extends EventObject {
  public XmppBuddyUpdateEvent(Object source) {
    super(source);
  }
}
