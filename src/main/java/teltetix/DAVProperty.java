/*
 * Wraps one DAVPropertyNode for public use; only this package can construct it or read the node,
 * and clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.DAVPropertyNode;

/** An element of DAVPropertyList: a public face over the engine's DAVPropertyNode. */
public class DAVProperty implements Cloneable {
  private final DAVPropertyNode internal;

  DAVProperty(DAVPropertyNode internal) {
    this.internal = internal;
  }

  DAVPropertyNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new DAVProperty((DAVPropertyNode) internal.clone());
  }
}
