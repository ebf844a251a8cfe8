/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class SmppMessageInEvent extends EventObject {
  public SmppMessageInEvent(Object source) {
    super(source);
  }
}
