/*
 * Holds a parsed XML tree and a current element. setXPath needs a loaded, ready document, walks
 * the path from the root and moves the cursor only when an element is found, so getText and
 * getElementName report the last element successfully selected.
 */
package ZenreZa;

import java.util.StringTokenizer;

/**
 * An XML document: the tree that DataFileReader loads under root, and a cursor that setXPath moves
 * by an absolute path such as "/feed/entry[2]/title" ("/" selects the root).
 */
class ConfigModel {
  ElementNode root;
  private boolean ready;
  private ElementNode current;

  void reset() {
    root = null;
    current = null;
    ready = false;
  }

  void setReady(boolean ready) {
    this.ready = ready;
  }

  ParsedName createName(String qualifiedName, String prefix, String localName, String namespace) {
    ParsedName name = new ParsedName();
    name.prefix = prefix;
    name.localName = localName;
    name.namespace = namespace;
    return name;
  }

  public void setXPath(String path) throws ProtocolException {
    // Error 202 is used both for a missing document and for a path that matches nothing.
    if (!ready || root == null) {
      throw new ProtocolException(202, "No document loaded.");
    }
    StringTokenizer steps = new StringTokenizer(path, "/");
    ElementNode node = root;
    if (steps.hasMoreTokens()) {
      // The first step must name the root; the remaining steps are resolved below it by
      // resolvePath. A path of "/" yields no steps, so the root is selected.
      node = root.hasName(steps.nextToken()) ? root.resolvePath(steps, false) : null;
    }
    if (node == null) {
      throw new ProtocolException(202, "No element at " + path);
    }
    // Reached only on success, so a failed path leaves the cursor where it was.
    current = node;
  }

  public String getText() {
    return current.getText();
  }

  public String getElementName() {
    return current.getName();
  }
}
