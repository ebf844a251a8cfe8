/*
 * Builds and checks license codes from NUL-terminated byte arrays. Text is reduced to a 32-symbol
 * alphabet, chained in 8-byte blocks through a keyed block mix to form a MAC, and the MAC is
 * spelled as twelve alphabet characters that are compared with a supplied signature. Runtime keys
 * pack a 40-byte license string, an 8-character node id and that code into 64 bytes, written out
 * as 128 hex characters; LIC_VERIFY_RTKEY unpacks them, rechecks the code through LIC_VERSIG, then
 * applies rules picked by the class byte at index 5. The node id is itself a code computed from
 * the local host name. Most helpers rewrite arrays in place.
 */
package ZenreZa;

import java.net.InetAddress;
import java.util.Calendar;

/**
 * Do NOT use this class directly.
 */
public class LicenseUtils {

    /**
     * Result codes returned by LIC_VERSIG, LIC_VERIFY_RTKEY and LIC_CHECK_EXPIRATION; VERSIG_OK is
     * 0, and every other value is a distinct nonzero code.
     */
    public static final int VERSIG_TOOSHORT = 1;
    public static final int VERSIG_NOMATCH = 2;
    public static final int VERSIG_TOOLONG = 3;
    public static final int VERSIG_NULLSIG = 4;
    public static final int VERSIG_NOREGKEY = 5;
    public static final int VERSIG_NOKEYVAL = 6;
    public static final int VERSIG_EMPTYVAL = 7;
    public static final int VERSIG_NONODESIG = 8;
    public static final int VERSIG_EXPIRED = 9;
    public static final int VERSIG_BADCLASS = 10;
    public static final int VERSIG_WRONGCTL = 11;
    public static final int VERSIG_PRE_EXPIRED = 12;
    public static final int VERSIG_BADLEN = 17;
    public static final int VERSIG_NORTKEY = 18;
    public static final int VERSIG_NOTRTCLASS = 19;
    public static final int VERSIG_NORTMATCH = 20;
    public static final int VERSIG_NORTLIC = 22;
    public static final int VERSIG_OK = 0;
    public static final int VERSIG_OK_NOENC = 24;
    
    /**
     * Maps each 5-bit value 0..31 to one output byte; fromBase32Char searches it to go the other
     * way.
     */
    static byte[] alphabet = new byte[32];
    
    static {
    	alphabet[0] = 48;       
        alphabet[1] = 49;
        alphabet[2] = 50;
        alphabet[3] = 51;
        alphabet[4] = 52;
        alphabet[5] = 53;
        alphabet[6] = 54;
        alphabet[7] = 55;
        alphabet[8] = 56;
        alphabet[9] = 57;
        alphabet[10] = 65;
        alphabet[11] = 66;
        alphabet[12] = 67;
        alphabet[13] = 68;
        alphabet[14] = 69;
        alphabet[15] = 70;
        alphabet[16] = 71;
        alphabet[17] = 72;
        alphabet[18] = 74;
        alphabet[19] = 75;
        alphabet[20] = 77;
        alphabet[21] = 78;
        alphabet[22] = 80;
        alphabet[23] = 82;
        alphabet[24] = 83;
        alphabet[25] = 84;
        alphabet[26] = 85;
        alphabet[27] = 86;
        alphabet[28] = 87;
        alphabet[29] = 88;
        alphabet[30] = 89;
        alphabet[31] = 90;      
    }

    /**
     * Both conversions use the platform default charset.
     */
    public static String getString(byte[] data, int off, int len) {
        return new String(data, off, len);
    }

    public static byte[] getBytes(String s) {
        return s.getBytes();
    }

    public static void arraycopy(byte[] data, int src_off, byte[] dst, int dst_off, int len) {
        System.arraycopy(data, src_off, dst, dst_off, len);
    }

    /**
     * Accepts seven class bytes; the predicates below test subsets of them.
     */
    public static boolean LIC_CLASS_VALID(byte x) {
        switch (((char) x)) {
            case 65:
            case 66:
            case 67:
            case 'T':
            case 'X':
            case 80:
            case 'S':
                return true;
            default:
                return false;
        }
    }

    public static boolean LIC_CLASS_EXPIRING(byte x) {
        switch (((char) x)) {
            case 'X':
                return true;
            default:
                return false;
        }
    }

    public static boolean LIC_CLASS_CPULIMIT(byte x) {
        switch (((char) x)) {
            case 'P':
                return true;
            default:
                return false;
        }
    }

    public static boolean LIC_CLASS_EMBEDDABLE(byte x) {
        switch (((char) x)) {
            case 65:
            case 66:
            case 67:
                return true;
            default:
                return false;
        }
    }

    /**
     * The class byte is cast to char, so the char literals are compared by their code values.
     */
    public static boolean LIC_CLASS_SINGLECONTROL(byte x) {
        switch (((char) x)) {
            case 'C':
            case 'T':
                return true;
            default:
                return false;
        }
    }

    public static boolean LIC_CLASS_NOACTIVATION(byte x) {
        switch (((char) x)) {
            case 'B':
                return true;
            default:
                return false;
        }
    }

    /**
     * Mixes the two words through 32 rounds of shift, add and xor, keyed by four key words and a
     * running sum that grows by delta before each round; int overflow wraps modulo 2^32, which the
     * arithmetic depends on.
     */
    static void xteaDecrypt(int[] data, int[] key) {
        int delta = 0x9E3779B9;
        int sum = 0;
        int i = 32;
        int y=data[0];
        int z=data[1];
        // The two halves update in turn, each using the value the other half just got.
        while (i-- > 0) {
            sum += delta;
            y += ((z << 4) + key[0]) ^ (z + sum) ^ ((z >>> 5) + key[1]);
            z += ((y << 4) + key[2]) ^ (y + sum) ^ ((y >>> 5) + key[3]);
        }
        data[0] = y;
        data[1] = z;
    }

    /**
     * Masking each byte with 0xFF stops sign extension, so the four bytes combine little-endian
     * into one int.
     */
    static int readIntLE(byte []data, int offset) {
        return ((((data[offset+3]&0xFF)*256 + (data[offset+2]&0xFF))*256 + (data[offset+1]&0xFF))*256 + (data[offset]&0xFF));
    }

    /**
     * The inverse of readIntLE: the low byte goes first, and >>> shifts in zeros from the top.
     */
    static void writeIntLE(int val, byte [] data, int offset) {
        data[offset++] = (byte) val;
        data[offset++] = (byte) ((val >>> 8) & 0xff);
        data[offset++] = (byte) ((val >>> 16) & 0xff);
        data[offset++] = (byte) ((val >>> 24) & 0xff);
    }

    /**
     * Key words are read starting at the same offset as the data, and results are written to
     * indices 0..7; computeMac only passes offset 0.
     */
    static void decryptBlock(byte []data, int offset, byte[] key) {
        int[] data32 = new int[2];
        int[] key32 = new int[4];
        for (int i = 0; i < 2; i++) {
            data32[i] = readIntLE(data, offset+4*i);
        }
        for (int i = 0; i < 4; i++) {
            key32[i] = readIntLE(key, offset+4*i);
        }
        xteaDecrypt(data32, key32);
        for (int i = 0; i < 2; i++) {
            writeIntLE(data32[i], data, 4*i);
        }
    }

    /**
     * Spreads the first bits5 bits of b into 5-bit groups, one group per byte, in place; for
     * example, 80 bits (10 bytes) become 16 bytes of values 0..31.
     */
    static void repackBits5(byte[] b, int bits5) {
        int k;
        // Walking from the top bit down makes the in-place rewrite work: destination index k/5 is
        // never below source index k/8, so bits not yet read sit in lower bytes.
        for (k = bits5 - 1; k >= 0; k--) {
            if ((b[k / 8] & (1 << (k % 8))) != 0) {
                b[k / 5] = (byte) (b[k / 5] | (byte) (1 << (k % 5)));
            } else {
                b[k / 5] = (byte) (b[k / 5] & (byte) (~(1 << (k % 5))));
            }
            // Once a group's lowest bit is written, its upper three bits, still holding raw input,
            // are cleared.
            if ((k % 5) == 0) {
                b[k / 5] = (byte) (b[k / 5] & 0x1f);
            }
        }
    }

    /**
     * Callers pass values 0..31, such as repackBits5 output or fromBase32Char results.
     */
    static byte toBase32Char(byte x) {
        return alphabet[x % 32];
    }

    /**
     * Lowercase ASCII is folded to uppercase, and four byte values are mapped onto other symbols
     * before the table lookup.
     */
    static byte fromBase32Char(byte x) {        
        if (x >= 97 && x <= 122) {
            x = (byte) (x - 32);
        }        
        if (x == 73) {
            x = (byte) 49;
        }        
        if (x == 76) {
            x = (byte) 49;
        }        
        if (x == 79) {
            x = (byte) 48;
        }        
        if (x == 81) {
            x = (byte) 48;
        }
        // Linear search; a byte not in the alphabet gives -1.
        int i;
        for (i = 0; i < 32; i++) {
            if (x == alphabet[i]) {
                return (byte) i;
            }            
        }
        return (byte) -1;
    }

    static byte toUpperAscii(byte x) {
        if (x >= 97 && x <= 122) {
            return (byte) (x - 32);
        }
        return x;
    }

    /**
     * Rewrites the NUL-terminated text starting at off so that it holds only alphabet symbols in
     * canonical form, dropping others, and returns the kept count; e.g. four bytes with one
     * unmappable return 3 and zero index off+3.
     */
    protected static int compactBase32(byte[] a, int off) {
        int i = off;
        int j = off;
        byte x;        
        // A zero byte must end the text, or the loop runs past the array.
        while (a[i] != 0) {
            x = fromBase32Char(a[i]);
            if (-1 != x) {
                a[j++] = toBase32Char(x);
            } else {
                a[i] = 0;
            }
            i++;
        }        
        // Clears the tail left behind by dropped characters, so the result stays NUL-terminated.
        for (int k=j; k<i; k++) a[k] = 0;
        return j - off;
    }

    /**
     * Pads the byte count up to a multiple of 5 (each 5 bytes make 8 symbols), so b needs room for
     * the padding plus a terminator; 8 bytes become 10 and yield 16 symbols.
     */
    static byte[] decodeBase32(byte[] b, int bytes) {
        while (bytes % 5 != 0) {
            b[bytes++] = 0;
        }
        b[bytes] = 0;
        int chars = bytes / 5 * 8;
        byte[] out = new byte[chars + 1];
        for (int i=0; i<bytes; i++) {
            out[i] = b[i];
        }
        // out has chars+1 bytes, more than the padded input, so repacking fits in place.
        repackBits5(out, bytes*8);
        for (int i = 0; i < chars; i++) {
            out[i] = toBase32Char(out[i]);
        }
        out[chars] = 0;
        return out;
    }

    /**
     * Adds the digit values of x and y (each minus 0x30) to all of the first 16 bytes, wrapping as
     * bytes.
     */
    protected static void addDigits(byte[] b, byte x, byte y) {
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) (b[i] + ((x) - 0x30) + ((y) - 0x30));
        }
    }

    /**
     * Returns 14 bytes, of which only the first 8 carry the chained result; if msg compacts to
     * nothing, all are zero.
     */
    static byte[] computeMac(byte[] msg, byte[] code, byte[] key) {
        byte[] buf = new byte[301];
        byte[] digest = new byte[14];
        arraycopy(msg, 0, buf, 0, msg.length);
        // msg must be NUL-terminated within the 301-byte buffer.
        int bytes = compactBase32(buf, 0);
        if (bytes != 0) {
            // append the code after a '*' separator
            if (null != code && code.length > 0) {
                // Layout is message, '*', code; e.g. a 10-symbol message and an 8-symbol code give
                // '*' at 10, code at 11..18, 19 bytes padded to 24, so three blocks.
                int t = bytes+1;
                buf[bytes] = '*';
                for (bytes=t; bytes< buf.length - 1 && bytes - t<code.length && code[bytes-t]!=0; bytes++) {
                    buf[bytes] = code[bytes - t];
                }
                buf[bytes] = 0;
                // Compacting from t keeps the '*' separator, which is not an alphabet symbol.
                bytes = t + compactBase32(buf, t);
            }
            
            while (bytes%8 != 0) buf[bytes++]=0;            
            // Each block is xored into the digest and then mixed with the key, so every block
            // affects the final value.
            for (int i=0; i<bytes/8; i++) {
                for (int j=0; j<8; j++) {
                    digest[j] ^= buf[i*8+j];
                }
                decryptBlock(digest,0,key);
            }
        }
        return digest;
    }

    /**
     * Turns the MAC's first 8 bytes into 16 alphabet symbols and truncates at 12, giving the
     * 12-character code.
     */
    static byte[] computeCode(byte[] msg, byte[] code, byte[] key) {
        byte[] b = computeMac(msg, code, key);
        byte[] out = decodeBase32(b, 8);
        out[12] = 0;
        return out;
    }

    /**
     * Compares id, after compacting, with the code computed from vol and node: a shorter id gives
     * VERSIG_TOOSHORT, the first differing symbol gives VERSIG_NOMATCH, a 13th symbol gives
     * VERSIG_TOOLONG.
     */
    public static int LIC_VERSIG(byte[] vol, byte []node, byte[] id, byte []k) {
        byte[] sig = new byte[31];        
        int i=0;
        // id, up to its NUL, must fit in 30 bytes so that sig keeps a terminator.
        while (i<id.length && id[i]!=0) {
            sig[i] = id[i];
            i++;
        }        
        sig[i] = 0;
        compactBase32(sig, 0);        
        byte[] code = computeCode(vol, node, k);        
        i=0;
        int err1=VERSIG_NULLSIG;
        int err2=VERSIG_OK;
        while (i<12) {
            if (sig[i] != 0) {
                err1 = VERSIG_OK;
            }
            if (sig[i] == 0) {
                err2 = VERSIG_TOOSHORT;
                break;
            }
            if (sig[i] != code[i]) {
                err2 = VERSIG_NOMATCH;
                break;
            }
            i++;
        }
        if (err2!=VERSIG_OK) return err2;
        if (sig[12] != 0) {
            return VERSIG_TOOLONG;
        }
        if (err1 != VERSIG_OK) {
            return VERSIG_NULLSIG;
        }
        return VERSIG_OK;
    }

    /**
     * Gives "00000000" when the host name cannot be read; otherwise it gives the first 8 symbols
     * of a code over 'A' followed by at most 15 host-name characters.
     */
    public static String LIC_GETNODEID() {
        byte[] buf = new byte[100];
        String nodeId = "00000000";
        String val = "";
        
        try {
            val = InetAddress.getLocalHost().getHostName();
            if (val.length() > 15) {
                val = val.substring(0, 15);
            }
        } catch (Throwable e) {
            return nodeId;
        }
        
        byte[] b = getBytes(val);
        // The zeros that remain in buf act as the terminator for compactBase32.
        arraycopy(b, 0, buf, 1, b.length);
        buf[0] = 'A';
        // node id key placeholder
        byte [] key = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        nodeId = getString(computeCode(buf, new byte[]{}, key), 0, 8);
        return nodeId;
    }

    /**
     * Expands bytes raw bytes of b, in place, into two table characters each, high nibble first; b
     * must hold 2*bytes. Going from the last byte down keeps unread bytes from being overwritten.
     */
    public static byte[] LIC_RAW2HEX(byte[] b, int bytes) {
        byte[] chr = new byte[] {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};
        byte[] r = new byte[bytes*2];
        int k = 0;
        for (k = bytes - 1; k >= 0; k--) {
            byte x = b[k];
            b[k*2+1] = chr[x & 15];
            b[k*2] = chr[(x >> 4) & 15];
        }
        return b;
    }

    /**
     * Collapses each pair of characters back into one byte in place, which is possible because
     * pair i sits at 2i and 2i+1, never below i.
     */
    public static byte[] LIC_HEX2RAW(byte[] b, int bytes) {
        byte[] chr = new byte[] {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};
        for (int i = 0; i < bytes / 2; i++) {
            byte x = b[i*2];
            if (x >= 0x30 && x <= 0x39) {
                b[i] = (byte) ((byte) (x - 0x30) << 4);
            } else if (x >= 0x41 && x <= 0x46) {
                b[i] = (byte) ((byte) (x - 0x41 + 10) << 4);
            } else {
                // Any byte outside the two accepted ranges zeroes the first bytes entries, which
                // LIC_VERIFY_RTKEY then reads as VERSIG_NORTKEY.
                for (int k=0; k<bytes; k++) {
                    b[k] = 0;
                }
                return b;
            }
            x = b[i*2+1];
            if (x >= 0x30 && x <= 0x39) {
                b[i] = (byte) ((byte) (x - 0x30)
                        + (byte) b[i]);
            } else if (x >= 0x41 && x <= 0x46) {
                b[i] = (byte) ((byte) (x - 0x41 + 10)
                        + (byte) b[i]);
            } else {
                for (int k=0; k<bytes; k++) {
                    b[k] = 0;
                }
                return b;
            }
        }
        return b;
    }

    /**
     * rt needs at least 129 bytes, m 40 bytes including a NUL after its text, and n 8 bytes; bytes
     * 48..49 and 62..63 are left as they were before the hex expansion.
     */
    public static byte[] LIC_MAKE_RTKEY(byte[] rt, byte[] m, byte[] n, byte[] k) {
        // Clearing rt[0] first means an empty license string leaves an empty key.
        if (null != rt) {
            rt[0] = 0;
        }
        compactBase32(m, 0);
        if (m[0] == 0) {
            return rt;
        }
        byte[] b = computeCode(m, n, k);
        for (int i = 0; i < 40; i++) {
            rt[i] = m[i];
        }
        for (int i = 40; i < 48; i++) {
            rt[i] = n[i - 40];
        }
        for (int i = 50; i < 62; i++) {
            rt[i] = b[i - 50];
        }
        rt = LIC_RAW2HEX(rt, 64);
        rt[128] = 0;
        return rt;
    }

    /**
     * Binds the key to this machine by using its node id.
     */
    public static byte[] LIC_MAKE_RTKEY(byte[] rt, byte[] m, byte[] k) {
        return LIC_MAKE_RTKEY(rt, m, getBytes(LIC_GETNODEID()), k);
    }

    /**
     * Decodes rt in place, so the caller's array is changed; u is a count to match, and 0 skips
     * that check.
     */
    public static int LIC_VERIFY_RTKEY(byte[] rt, byte[] k, int u) {
        if (rt == null) return VERSIG_BADLEN;
        // Needs 128 hex characters plus one more byte.
        if (rt.length-1 < 128) return VERSIG_BADLEN;
        rt = LIC_HEX2RAW(rt, 128);
        rt[64] = 0;
        if (rt[0] == 0) {
            return VERSIG_NORTKEY;
        }
        byte[] m = new byte[40];
        byte[] n = new byte[9];
        byte[] b = new byte[16];
        for (int i = 0; i < 40; i++) {
            m[i] = rt[i];
        }
        for (int i = 40; i < 49; i++) {
            n[i - 40] = rt[i];
        }
        // Only 12 code bytes are copied; the remaining bytes of b stay zero and end the signature
        // for LIC_VERSIG.
        for (int i = 50; i < 62; i++) {
            b[i - 50] = rt[i];
        }
        int ret = LIC_VERSIG(m, n, b, k);
        if (ret != VERSIG_OK) {
            return ret;
        }
        // The class byte is upper-cased first, so either case chooses the same rules.
        switch (((char) toUpperAscii(rt[5]))) {
            case 65:
            case 66:
                byte[] ktest = new byte[41];
                arraycopy(rt, 0, ktest, 0, 40);
                ktest[40] = 0;
                compactBase32(ktest, 0);
                if (getString(ktest, 0, ktest.length - 1).equals("N1RN1R")) {
                    return VERSIG_OK_NOENC;
                }
                break;
            case 67:
                if (u == 0) {
                    break;
                }
                // Reads a two-digit count from rt[6..7]; for example, bytes '0' and '4' give 4.
                if (u != rt[7] - 0x30 + (rt[6] - 0x30) * 10) {
                    return VERSIG_WRONGCTL;
                }
                break;
            // Checks that the key was made for this node, then defers to the date check.
            case 'X':
                byte[] s = getBytes(LIC_GETNODEID());
                for (int i = 0; i < 8; i++) {
                    if (s[i] != rt[i + 40]) {
                        return VERSIG_NORTMATCH;
                    }
                }
                return LIC_CHECK_EXPIRATION(rt);
             case 'Z':
                return VERSIG_NOTRTCLASS;
            default:
                return VERSIG_BADCLASS;
        }
        return VERSIG_OK;
    }

    /**
     * Sets the last byte to zero so that compactBase32 stops, then reads digit pairs: month at
     * 6..7, day at 8..9, two-digit year at 10..11, grace days at 12..13.
     */
    public static int LIC_CHECK_EXPIRATION(byte[]b) {
        b[b.length - 1] = 0;
        compactBase32(b, 0);
        if (LIC_CLASS_EXPIRING(b[5]) || b[5] == 0x5A) {
            int graceDays = ((byte) b[12] - 0x30) * 10 + (((byte) b[13]) - 0x30);
            Calendar calendar = Calendar.getInstance();
            // An approximate day count: years since 2000 times 365 plus a 1-based month times 30
            // plus the day of the month; the license date uses the same scale.
            int msdays = (calendar.get(calendar.YEAR) - 2000) * 365
                    + ((calendar.get(calendar.MONTH) + 1) * 30)
                    + calendar.get(calendar.DAY_OF_MONTH);
            int year = (byte) b[10] - 0x30;
            year = year * 10 + (byte) b[11] - 0x30;
            int month = (byte) b[6] - 0x30;
            month = month * 10 + (byte) b[7] - 0x30;
            int msndays = (byte) b[8] - 0x30;
            msndays = msndays * 10 + (byte) b[9] - 0x30;
            // For example, month 06, day 15, year 25 give 9125+180+15 = 9320; with 10 grace days,
            // counts above 9330 are expired and counts below 9310 are pre-expired.
            int mexpiration = year * 365
                    + (month * 30) + msndays;
            if (msdays > mexpiration + graceDays) {
                return VERSIG_EXPIRED;
            }
            if (msdays < mexpiration - graceDays) {
                return VERSIG_PRE_EXPIRED;
            }
        }
        if (LIC_CLASS_CPULIMIT(b[5]) && b[6] <= 0x38) {
            // the CPU limit is read but not enforced
            int cpuLimit = (byte) b[6] - 0x30;
        }
        return VERSIG_OK;
    }    
    
    /**
     * Returns how many grace days remain after the expiry date, using the same parsing and day
     * scale as LIC_CHECK_EXPIRATION; classes without expiry give 0.
     */
    public static int LIC_DAYS_TO_EXPIRATION(byte[] b) { b[b.length - 1] = 0; compactBase32(b, 0);
        int msndays, mexpiration; if (!(LIC_CLASS_EXPIRING(b[5]) || b[5] == 0x5A))
        { return 0; } int graceDays = ((byte) b[12] - 0x30) * 10 + (((byte) b[13]) - 0x30);
        Calendar calendar = Calendar.getInstance(); int msdays = (calendar.get(calendar.YEAR) - 2000) * 365
                + ((calendar.get(calendar.MONTH) + 1) * 30) + calendar.get(calendar.DAY_OF_MONTH);
        int year = (byte) b[10] - 0x30; year = year * 10 + (byte) b[11] - 0x30;
        int month = (byte) b[6] - 0x30; month = month * 10 + (byte) b[7] - 0x30;
        msndays = (byte) b[8] - 0x30; msndays = msndays * 10 + (byte) b[9] - 0x30;
        // Gives 0 after expiry plus grace or before expiry; e.g. expiry 9320, grace 10, today 9325
        // gives 5.
        mexpiration = year * 365 + (month * 30) + msndays; if (msdays > mexpiration + graceDays)
        { return 0; } else if (msdays < mexpiration)
        { return 0; } else
        { return graceDays + mexpiration - msdays; }
    }
    
}
