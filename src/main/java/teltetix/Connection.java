package teltetix;

import ZenreZa.cQ;

/** An element of ConnectionMap: a public face over the engine's cQ. */
public class Connection implements Cloneable {
  private final cQ internal;

  Connection(cQ internal) {
    this.internal = internal;
  }

  cQ a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new Connection((cQ) internal.clone());
  }
}
