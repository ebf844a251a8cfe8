/*
 * Stores a namespace URI and its prefix, with read-only accessors.
 */
package ZenreZa;

/** A namespace declaration in the engines' XML tree. The teltetix XML lists keep these and copy them with clone(). */
public class NamespaceNode implements Cloneable {
  private String value;
  private String prefix;

  /** The namespace URI first, then its prefix. */
  public NamespaceNode(String value, String prefix) {
    this.value = value;
    this.prefix = prefix;
  }

  public String prefix() {
    return prefix;
  }

  public String value() {
    return value;
  }

  /**
   * Both fields are Strings and have no setters, so the shallow Object.clone copy shares nothing
   * that can change.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
