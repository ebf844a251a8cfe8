package ZenreZa;

/** An element of the engines' XML tree. The teltetix XML lists keep these and copy them with clone(). */
public class ElementNode implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
