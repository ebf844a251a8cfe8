/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppPITrailEvent extends EventObject {
  public XmppPITrailEvent(Object source) {
    super(source);
  }
}
