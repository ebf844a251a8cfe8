package teltetix;

import ZenreZa.W;

/** An element of DirEntryList: a public face over the engine's W. */
public class DirEntry implements Cloneable {
  private final W internal;

  DirEntry(W internal) {
    this.internal = internal;
  }

  W a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new DirEntry((W) internal.clone());
  }
}
