/*
 * A public wrapper around one engine alarm node; the package-private constructor and getInternal
 * let list code wrap and unwrap it.
 */
package teltetix;

import ZenreZa.CalAlarmNode;

/** An element of CalAlarmList: a public face over the engine's CalAlarmNode. */
public class CalAlarm implements Cloneable {
  private final CalAlarmNode internal;

  CalAlarm(CalAlarmNode internal) {
    this.internal = internal;
  }

  CalAlarmNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    // How deep the copy goes depends on the node's own clone.
    return new CalAlarm((CalAlarmNode) internal.clone());
  }
}
