package teltetix;

import ZenreZa.fg;

/** An element of DNSRecordList: a public face over the engine's fg. */
public class DNSRecord implements Cloneable {
  private final fg internal;

  DNSRecord(fg internal) {
    this.internal = internal;
  }

  fg a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new DNSRecord((fg) internal.clone());
  }
}
