/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppMessageInEvent extends EventObject {
  public XmppMessageInEvent(Object source) {
    super(source);
  }
}
