/*
 * Wraps one BuddyNode for public use; only this package can construct it or read the node, and
 * clone pairs a new wrapper with its clone.
 */
package teltetix;

import ZenreZa.BuddyNode;

/** An element of XMPPBuddyList: a public face over the engine's BuddyNode. */
public class XMPPBuddy implements Cloneable {
  private final BuddyNode internal;

  XMPPBuddy(BuddyNode internal) {
    this.internal = internal;
  }

  BuddyNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new XMPPBuddy((BuddyNode) internal.clone());
  }
}
