/*
 * Wraps one NamespaceNode for public use; only this package can construct it or read the node, and
 * clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.NamespaceNode;

/** An element of XMLNamespaceList: a public face over the engine's NamespaceNode. */
public class XMLNamespace implements Cloneable {
  private final NamespaceNode internal;

  XMLNamespace(NamespaceNode internal) {
    this.internal = internal;
  }

  NamespaceNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new XMLNamespace((NamespaceNode) internal.clone());
  }
}
