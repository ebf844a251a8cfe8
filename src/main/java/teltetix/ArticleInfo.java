package teltetix;

import ZenreZa.aR;

/** An element of ArticleInfoList: a public face over the engine's aR. */
public class ArticleInfo implements Cloneable {
  private final aR internal;

  ArticleInfo(aR internal) {
    this.internal = internal;
  }

  aR a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new ArticleInfo((aR) internal.clone());
  }
}
