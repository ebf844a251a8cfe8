/*
 * Wraps one CalTimezoneNode for public use; only this package can construct it or read the node,
 * and clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.CalTimezoneNode;

/** An element of CalTimezoneList: a public face over the engine's CalTimezoneNode. */
public class CalTimezone implements Cloneable {
  private final CalTimezoneNode internal;

  CalTimezone(CalTimezoneNode internal) {
    this.internal = internal;
  }

  CalTimezoneNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new CalTimezone((CalTimezoneNode) internal.clone());
  }
}
