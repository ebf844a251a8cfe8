/*
 * Wraps one DirEntryNode for public use; only this package can construct it or read the node, and
 * clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.DirEntryNode;

/** An element of DirEntryList: a public face over the engine's DirEntryNode. */
public class DirEntry implements Cloneable {
  private final DirEntryNode internal;

  DirEntry(DirEntryNode internal) {
    this.internal = internal;
  }

  DirEntryNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new DirEntry((DirEntryNode) internal.clone());
  }
}
