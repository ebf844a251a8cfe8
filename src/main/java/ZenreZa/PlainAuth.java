/*
 * Builds the SASL PLAIN message from its three parts. It is returned raw unless mode is 1.
 */
package ZenreZa;

/**
 * The SASL PLAIN initial response (RFC 4616): authzid NUL user NUL password, base64-encoded in
 * mode 1.
 */
class PlainAuth {
    private int mode = 0;

    void setMode(int mode) { this.mode = mode; }

    String encode(String user, String password, String authzid) {
        // For user "u", password "p" and an empty authzid, this gives "\0u\0p".
        String text = authzid + "\0" + user + "\0" + password;
        return mode == 1 ? ByteUtil.encodeStringUnwrapped(1, text) : text;
    }
}
