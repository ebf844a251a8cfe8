/*
 * Wraps one DNSRecordNode for public use; only this package can construct it or read the node, and
 * clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.DNSRecordNode;

/** An element of DNSRecordList: a public face over the engine's DNSRecordNode. */
public class DNSRecord implements Cloneable {
  private final DNSRecordNode internal;

  DNSRecord(DNSRecordNode internal) {
    this.internal = internal;
  }

  DNSRecordNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new DNSRecord((DNSRecordNode) internal.clone());
  }
}
