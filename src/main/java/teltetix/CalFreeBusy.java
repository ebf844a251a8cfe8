package teltetix;

import ZenreZa.M;

/** An element of CalFreeBusyList: a public face over the engine's M. */
public class CalFreeBusy implements Cloneable {
  private final M internal;

  CalFreeBusy(M internal) {
    this.internal = internal;
  }

  M a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new CalFreeBusy((M) internal.clone());
  }
}
