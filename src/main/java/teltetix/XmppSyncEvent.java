/*
 * An event object that carries only its source and holds no state of its own.
 */
package teltetix;

import java.util.EventObject;

public class XmppSyncEvent extends EventObject {
  public XmppSyncEvent(Object source) {
    super(source);
  }
}
