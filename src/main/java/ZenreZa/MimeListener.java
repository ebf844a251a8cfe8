/*
 * Callback contract for MimeMessage: header events carry the part index and the raw value bytes.
 */
package ZenreZa;

/**
 * Events of MimeMessage: each header parsed (part -1 is the root) and the progress of a load or
 * save.
 */
public interface MimeListener {
    void fireHeader(int partIdx, String name, byte[] value);
    void fireProgress(int percent);
}
