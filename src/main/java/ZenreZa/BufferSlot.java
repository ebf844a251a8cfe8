package ZenreZa;

/**
 * The transfer state of one direction of a NetworkClient (0 send, 1 receive).
 */
public class BufferSlot {
}
