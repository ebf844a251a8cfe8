/*
 * An empty public class with no members and no state.
 */
package teltetix;

public class AtomChannelList {
}
