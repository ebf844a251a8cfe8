/*
 * Builds a DIGEST-MD5 client response from a stored server challenge. setMode must come before
 * setChallenge, because the mode decides whether the challenge is decoded on the way in and the
 * response encoded on the way out. setChallenge must come before respond. respond reads realm and
 * nonce from the challenge, draws a fresh cnonce and computes the response hash.
 */
package ZenreZa;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The SASL DIGEST-MD5 client response (RFC 2831) with qop "auth". In mode 1 the challenge comes
 * and the response goes base64-encoded.
 */
class DigestMd5Auth {
    private int mode = 0;
    private String serviceUri = "";
    private String challenge = "";

    void setMode(int mode) { this.mode = mode; }
    void setServiceUri(String uri) { serviceUri = uri; }

    void setChallenge(String value) {
        challenge = mode == 1 ? ByteUtil.latin1String(ByteUtil.decodeBytes(1, ByteUtil.getLatin1Bytes(value))) : value;
    }

    // The value of a directive of the challenge, without quotes; "" when absent.
    private String directive(String name) {
        // A leading comma, and commas stripped of the spaces around them, let each directive be
        // found as ",name=": realm="x", nonce="abc" becomes ,realm="x",nonce="abc", and
        // directive("nonce") returns abc.
        String list = "," + challenge.replaceAll("\\s*,\\s*", ",");
        int i = list.indexOf("," + name + "=");
        if (i < 0)
            return "";
        String rest = list.substring(i + name.length() + 2);
        if (rest.startsWith("\""))
            return rest.substring(1, rest.indexOf('"', 1));
        int end = rest.indexOf(',');
        return end < 0 ? rest : rest.substring(0, end);
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception ex) {
            throw new ProtocolException(ex);
        }
    }

    private static String hexMd5(byte[] data) {
        return ByteUtil.latin1String(ByteUtil.encodeBytes(8, md5(data)));
    }

    String respond(String user, String password, String authzid) {
        String realm = directive("realm");
        String nonce = directive("nonce");
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String cnonce = ByteUtil.latin1String(ByteUtil.encodeBytes(8, random));
        String nc = "00000001";
        // A1 starts with the raw 16-byte MD5 of user:realm:password, not its encoded text,
        // followed by :nonce:cnonce and then :authzid when one is given.
        byte[] userHash = md5(ByteUtil.getBytes(user + ":" + realm + ":" + password));
        String a1Tail = ":" + nonce + ":" + cnonce + (authzid.length() > 0 ? ":" + authzid : "");
        byte[] a1 = new byte[16 + ByteUtil.getBytes(a1Tail).length];
        System.arraycopy(userHash, 0, a1, 0, 16);
        System.arraycopy(ByteUtil.getBytes(a1Tail), 0, a1, 16, a1.length - 16);
        String a2 = "AUTHENTICATE:" + serviceUri;
        // The response is the MD5 of H(A1):nonce:nc:cnonce:auth:H(A2), where each H is hexMd5; nc
        // is always 00000001.
        String response = hexMd5(ByteUtil.getBytes(hexMd5(a1) + ":" + nonce + ":" + nc + ":" + cnonce
            + ":auth:" + hexMd5(ByteUtil.getBytes(a2))));
        String text = "username=\"" + user + "\",realm=\"" + realm + "\",nonce=\"" + nonce
            + "\",cnonce=\"" + cnonce + "\",nc=" + nc + ",qop=auth,digest-uri=\"" + serviceUri
            + "\",response=" + response + ",charset=utf-8"
            + (authzid.length() > 0 ? ",authzid=\"" + authzid + "\"" : "");
        return mode == 1 ? ByteUtil.encodeString(1, text) : text;
    }
}
