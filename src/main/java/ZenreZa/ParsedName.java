/*
 * A plain holder for the three parts of a parsed XML name; it has no logic.
 */
package ZenreZa;

/** A qualified name of the XML tree, split into prefix and local name, with its namespace URI. */
class ParsedName {
  String localName;
  String prefix;
  String namespace;
}
