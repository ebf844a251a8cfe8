/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class SmppConnectedEvent extends EventObject {
  public SmppConnectedEvent(Object source) {
    super(source);
  }
}
