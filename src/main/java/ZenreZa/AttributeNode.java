/*
 * A plain holder for one XML attribute: name, prefix and namespace are fixed at construction,
 * while value is package-visible so code in this package can change it.
 */
package ZenreZa;

/** An attribute of an element in the engines' XML tree. The teltetix XML lists keep these and copy them with clone(). */
public class AttributeNode implements Cloneable {
  private String name;
  private String prefix;
  private String namespace;
  String value;

  public AttributeNode(String name, String prefix, String namespace, String value) {
    this.name = name;
    this.prefix = prefix;
    this.namespace = namespace;
    this.value = value;
  }

  /** The local name, without the prefix. */
  public String getName() {
    return name;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getValue() {
    return value;
  }

  /**
   * Shallow copy: the clone shares its field strings with the original.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
