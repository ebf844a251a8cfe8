/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppIQEvent extends EventObject {
  public XmppIQEvent(Object source) {
    super(source);
  }
}
