/*
 * A public wrapper around one engine node; list code unwraps it through the package-private
 * getInternal.
 */
package teltetix;

import ZenreZa.ArticleInfoNode;

/** An element of ArticleInfoList: a public face over the engine's ArticleInfoNode. */
public class ArticleInfo implements Cloneable {
  private final ArticleInfoNode internal;

  ArticleInfo(ArticleInfoNode internal) {
    this.internal = internal;
  }

  ArticleInfoNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    // The node's own clone decides how deep the copy goes.
    return new ArticleInfo((ArticleInfoNode) internal.clone());
  }
}
