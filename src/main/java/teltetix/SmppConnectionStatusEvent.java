/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class SmppConnectionStatusEvent extends EventObject {
  public SmppConnectionStatusEvent(Object source) {
    super(source);
  }
}
