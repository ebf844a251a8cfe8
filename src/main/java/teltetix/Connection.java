/*
 * Wraps one ConnectionNode for public use; only this package can construct it or read the node,
 * and clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.ConnectionNode;

/** An element of ConnectionMap: a public face over the engine's ConnectionNode. */
public class Connection implements Cloneable {
  private final ConnectionNode internal;

  Connection(ConnectionNode internal) {
    this.internal = internal;
  }

  ConnectionNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new Connection((ConnectionNode) internal.clone());
  }
}
