package teltetix;

import ZenreZa.fD;

/** An element of CalAlarmList: a public face over the engine's fD. */
public class CalAlarm implements Cloneable {
  private final fD internal;

  CalAlarm(fD internal) {
    this.internal = internal;
  }

  fD a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new CalAlarm((fD) internal.clone());
  }
}
