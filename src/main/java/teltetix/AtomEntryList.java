/*
 * An empty public class that holds no state and declares nothing.
 */
package teltetix;

public class AtomEntryList {
}
