/*
 * An empty public class that declares no fields or methods.
 */
package teltetix;

public class AtomChannel {
}
