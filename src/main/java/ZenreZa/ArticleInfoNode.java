/*
 * A cloneable list entry; clone is made public so list code can copy entries shallowly.
 */
package ZenreZa;

/** The engine's entry behind teltetix.ArticleInfo; ArticleInfoList keeps these and copies them with clone(). */
public class ArticleInfoNode implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
