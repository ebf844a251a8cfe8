/*
 * Carries only its source object; it declares no fields of its own.
 */
package teltetix;

import java.util.EventObject;

public class SmppPITrailEvent extends EventObject {
  public SmppPITrailEvent(Object source) {
    super(source);
  }
}
