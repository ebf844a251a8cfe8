/*
 * Mirrors the low 16 bits; reverse(0x8000) gives 1.
 */
package ZenreZa;

class BitReverser
{
    /** Reverses the low 16 bits: a left-aligned code becomes an index with its first bit in bit 0. */
    static int reverse(int v)
    {
        return Integer.reverse(v & 0xFFFF) >>> 16;
    }
}
