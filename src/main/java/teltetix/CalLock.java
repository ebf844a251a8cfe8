/*
 * A public wrapper around one engine lock node, wrapped and unwrapped by list code through
 * package-private members.
 */
package teltetix;

import ZenreZa.CalLockNode;

/** An element of CalLockList: a public face over the engine's CalLockNode. */
public class CalLock implements Cloneable {
  private final CalLockNode internal;

  CalLock(CalLockNode internal) {
    this.internal = internal;
  }

  CalLockNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    // How deep this copy goes depends on the node's clone.
    return new CalLock((CalLockNode) internal.clone());
  }
}
