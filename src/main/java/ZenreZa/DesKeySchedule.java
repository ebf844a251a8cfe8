/*
 * Copies the eight key bytes from offset into schedule as unsigned ints from 0 to 255.
 */
package ZenreZa;

/**
 * Holds a DES key for TripleDes: the 8 key bytes, which the platform's cipher expands into
 * round keys itself.
 */
class DesKeySchedule {

  static void expand(byte[] key, int offset, int[] schedule) {
    for (int i = 0; i < 8; i++) {
      schedule[i] = key[offset + i] & 0xff;
    }
  }
}
