/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class SmppMessageStatusEvent extends EventObject {
  public SmppMessageStatusEvent(Object source) {
    super(source);
  }
}
