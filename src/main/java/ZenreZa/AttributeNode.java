package ZenreZa;

/** An attribute of an element in the engines' XML tree. The teltetix XML lists keep these and copy them with clone(). */
public class AttributeNode implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
