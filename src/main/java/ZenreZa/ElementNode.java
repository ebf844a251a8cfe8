/*
 * A mutable XML element tree with simple path lookup. Parents reach their children through a
 * private Vector, and children reach their parent through parent, which addChild sets. getChild
 * parses one path step with an optional position or attribute predicate, and resolvePath applies
 * getChild step by step. clone copies the subtree, so the copy's text, attributes and children can
 * change without touching the original.
 */
package ZenreZa;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An element of the engines' XML tree: a qualified name, attributes (AttributeNode), namespace
 * declarations (NamespaceNode), text and children. The teltetix XML lists keep these and copy them
 * with clone().
 */
public class ElementNode implements Cloneable {
  public Vector attributes = new Vector();
  Vector namespaces = new Vector();
  StringBuffer text = new StringBuffer();
  private String prefix = "";
  private String localName = "";
  private String namespace = "";
  private ElementNode parent;
  private Vector children = new Vector();

  public ElementNode() {
  }

  /** The two ints (a source position) are not kept; the node is attached later with addChild. */
  ElementNode(ElementNode parent, ParsedName name, Vector attributes, Vector namespaces, int line, int column) {
    this.parent = parent;
    setQualifiedName(name.prefix, name.localName, name.namespace);
    this.attributes = attributes;
    this.namespaces = namespaces;
  }

  public void setName(String name) {
    // Replaces only the local name; the prefix and namespace stay as they were.
    localName = name;
  }

  /** The name as written, with its prefix when it has one. */
  public String getName() {
    return prefix.length() > 0 ? prefix + ":" + localName : localName;
  }

  public boolean hasName(String name) {
    // With prefix x and local name item, both "item" and "x:item" match.
    return name.equals(localName) || name.equals(getName());
  }

  public void setQualifiedName(String prefix, String localName, String namespace) {
    this.prefix = prefix;
    this.localName = localName;
    this.namespace = namespace;
  }

  public String getText() {
    return text.toString();
  }

  public void setText(String value) {
    text.setLength(0);
    text.append(value);
  }

  public ElementNode getParent() {
    return parent;
  }

  public int getChildCount() {
    return children.size();
  }

  public ElementNode getChildAt(int index) {
    return (ElementNode) children.elementAt(index);
  }

  public void addChild(ElementNode child) {
    // The child is not taken out of any earlier parent's list, and removeChild likewise leaves
    // parent set.
    child.parent = this;
    children.add(child);
  }

  public void removeChild(ElementNode child) {
    children.remove(child);
  }

  public void removeChildNamed(String step) {
    children.remove(getChild(step));
  }

  /**
   * The first child that a path step selects: "name", "name[2]" (the second such child) or
   * "name[@attr='value']"; null when there is none.
   */
  public ElementNode getChild(String step) {
    String name = step, attr = null, value = null;
    int index = 1, open = step.indexOf('[');
    // Because open must be above 0, a step that starts with '[' is taken as a plain name.
    if (open > 0 && step.endsWith("]")) {
      name = step.substring(0, open);
      String predicate = step.substring(open + 1, step.length() - 1);
      int eq = predicate.indexOf('=');
      if (predicate.startsWith("@")) {
        attr = predicate.substring(1, eq < 0 ? predicate.length() : eq);
        // Surrounding quotes are stripped: [@id='7'] gives attr id and value 7, while [@lang]
        // gives value null, which matches any value.
        value = eq < 0 ? null : predicate.substring(eq + 1).replaceAll("^['\"]|['\"]$", "");
      }
      else {
        // A predicate that neither starts with @ nor is a number makes parseInt throw
        // NumberFormatException.
        index = Integer.parseInt(predicate.trim());
      }
    }
    for (int i = 0; i < children.size(); i++) {
      ElementNode child = getChildAt(i);
      if (!child.hasName(name)) {
        continue;
      }
      // For name[2], index counts down once for each child with a matching name and reaches 0 at
      // the second one; an index of 0 or less never reaches 0, so null is returned.
      if (attr == null ? --index == 0 : child.hasAttribute(attr, value)) {
        return child;
      }
    }
    return null;
  }

  private boolean hasAttribute(String name, String value) {
    for (int i = 0; i < attributes.size(); i++) {
      AttributeNode att = (AttributeNode) attributes.elementAt(i);
      // Attribute names must match exactly, case included.
      if (att.getName().equals(name) && (value == null || value.equals(att.getValue()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Follows the remaining steps from this element, each as getChild reads it; null when one is
   * missing. Nothing is created here; the flag is false at every call.
   */
  public ElementNode resolvePath(StringTokenizer steps, boolean create) {
    ElementNode node = this;
    // With no tokens left, the element itself is returned.
    while (node != null && steps.hasMoreTokens()) {
      node = node.getChild(steps.nextToken());
    }
    return node;
  }

  /** A deep copy, as the XML lists' clone wants: own text, attributes and children. */
  public Object clone() throws CloneNotSupportedException {
    // The copy keeps the original's parent reference but is not in that parent's children; each
    // cloned child gets the copy as its parent through addChild.
    ElementNode copy = (ElementNode) super.clone();
    copy.text = new StringBuffer(text);
    copy.attributes = new Vector();
    for (int i = 0; i < attributes.size(); i++) {
      copy.attributes.add(((AttributeNode) attributes.elementAt(i)).clone());
    }
    copy.children = new Vector();
    for (int i = 0; i < children.size(); i++) {
      copy.addChild((ElementNode) getChildAt(i).clone());
    }
    return copy;
  }
}
