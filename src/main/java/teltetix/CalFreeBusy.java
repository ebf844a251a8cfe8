/*
 * A public wrapper around one engine free/busy node; the package-private constructor and
 * getInternal let list code wrap and unwrap it.
 */
package teltetix;

import ZenreZa.CalFreeBusyNode;

/** An element of CalFreeBusyList: a public face over the engine's CalFreeBusyNode. */
public class CalFreeBusy implements Cloneable {
  private final CalFreeBusyNode internal;

  CalFreeBusy(CalFreeBusyNode internal) {
    this.internal = internal;
  }

  CalFreeBusyNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    // The node's own clone decides whether any of its parts stay shared.
    return new CalFreeBusy((CalFreeBusyNode) internal.clone());
  }
}
