package teltetix;

import ZenreZa.bd;

/** An element of CalTimezoneList: a public face over the engine's bd. */
public class CalTimezone implements Cloneable {
  private final bd internal;

  CalTimezone(bd internal) {
    this.internal = internal;
  }

  bd a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new CalTimezone((bd) internal.clone());
  }
}
