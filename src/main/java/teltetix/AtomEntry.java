/*
 * An empty public class: no fields, constructors or methods are declared.
 */
package teltetix;

public class AtomEntry {
}
