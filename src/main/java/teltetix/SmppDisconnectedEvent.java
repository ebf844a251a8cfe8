/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class SmppDisconnectedEvent extends EventObject {
  public SmppDisconnectedEvent(Object source) {
    super(source);
  }
}
