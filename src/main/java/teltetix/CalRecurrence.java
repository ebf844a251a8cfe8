/*
 * A public wrapper around one engine recurrence node; list code builds it with the package-private
 * constructor and unwraps it through getInternal.
 */
package teltetix;

import ZenreZa.CalRecurrenceNode;

/** An element of CalRecurrenceList: a public face over the engine's CalRecurrenceNode. */
public class CalRecurrence implements Cloneable {
  private final CalRecurrenceNode internal;

  CalRecurrence(CalRecurrenceNode internal) {
    this.internal = internal;
  }

  CalRecurrenceNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    // The copy is only as deep as the node's own clone makes it.
    return new CalRecurrence((CalRecurrenceNode) internal.clone());
  }
}
