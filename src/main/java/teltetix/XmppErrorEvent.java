/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppErrorEvent extends EventObject {
  public XmppErrorEvent(Object source) {
    super(source);
  }
}
