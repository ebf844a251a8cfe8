/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class SmppErrorEvent extends EventObject {
  public SmppErrorEvent(Object source) {
    super(source);
  }
}
