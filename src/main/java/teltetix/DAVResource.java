/*
 * Wraps one DAVResourceNode for public use; only this package can construct it or read the node,
 * and clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.DAVResourceNode;

/** An element of DAVResourceList: a public face over the engine's DAVResourceNode. */
public class DAVResource implements Cloneable {
  private final DAVResourceNode internal;

  DAVResource(DAVResourceNode internal) {
    this.internal = internal;
  }

  DAVResourceNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new DAVResource((DAVResourceNode) internal.clone());
  }
}
