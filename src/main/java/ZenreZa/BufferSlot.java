/*
 * Holds the expected byte total of one transfer direction and turns a running byte count into a
 * percent capped at 100.
 */
package ZenreZa;

/**
 * The transfer state of one direction of a NetworkClient (0 send, 1 receive).
 */
public class BufferSlot {
  /** The bytes expected in this direction; 0 when unknown. */
  long target = 0;

  /** The share of target that count makes, in percent (0 while target is unknown). */
  int progress(long count) {
    // Example: target 200 and count 50 give 25; a count of 300 is capped at 100; target 0 always
    // gives 0.
    return target > 0 ? (int) Math.min(100, count * 100 / target) : 0;
  }
}
