/*
 * Static helpers for loading keys and certificates: reading a whole file, removing PEM armor,
 * decoding Base64 text, decrypting a passphrase-protected payload with triple DES, building an
 * X.509 certificate, opening a KeyStore, and hashing bytes into a printable fingerprint. The only
 * shared state is the static OID_NAMES table, which is filled once when the class loads. A typical
 * path reads bytes with readFile and strips armor with unarmor or decodeBase64IfNeeded. It then
 * runs decrypt on the payload if needed and passes the DER bytes to parseCertificate. Every
 * failure is rethrown as a ProtocolException: 271 for store and cipher problems, 280 for bad
 * certificate data, and 303 or 305 for file errors.
 */
package ZenreZa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

class CertificateUtils
{
    /**
     * Parallel to KEY_USAGE_NAMES: entry i is a single-bit mask, running from the high bit 128
     * down to 1, whose label is KEY_USAGE_NAMES[i], so both arrays must keep the same length and
     * order.
     */
    public static final int[] KEY_USAGE_BITS = new int[]
            {
                    128, 64, 32, 16, 8, 4, 2, 1
            };
    public static final String[] KEY_USAGE_NAMES = new String[]
            {
                    "Digital Signatures", "Key Authentication", "Key Encryption", "Data Encryption",
                    "Key Agreement", "Certificate Signing", "Key Signing", "Encryption Only",
            };
    /**
     * Capture groups used by callers: group 2 is the dash run that the END line must repeat, group
     * 3 the label that END must repeat, group 8 the optional colon-separated header lines, and
     * group 9 the Base64 body, whose lines may end in CR LF, CR or LF.
     */
    public static RegexPattern PEM_PATTERN = new RegexPattern("((-{4,5})[ \\t]?BEGIN ((((.+) (PRIVATE|PUBLIC)) KEY)|CERTIFICATE)[ \\t]?\\2)(?:\\r\\n|\\r|\\n)*((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:\\r\\n|\\r|\\n)*((?:[a-zA-Z0-9+/]+={0,2}(?:\\r\\n|\\r|\\n)+)+)(\\2[ \\t]?END \\3[ \\t]?\\2)(?:\\r\\n|\\r|\\n)*", 6);
    /**
     * Matches one header as name, colon and value; a value line that ends in a backslash continues
     * onto the next line.
     */
    public static RegexPattern HEADER_PATTERN = new RegexPattern("([^: \\t\\r\\n]+)[ \\t]*:((?:[^\\\\\\r\\n]*(?:[ \\t]*\\\\(?:\\r\\n|\\r|\\n))*)+)(?:\\r\\n|\\r|\\n)", 6);
    /**
     * Groups: 1 is the algorithm suffix, 2 the Base64 key blob, and 3 the optional trailing
     * comment after a space.
     */
    public static RegexPattern SSH_KEY_PATTERN = new RegexPattern("ssh-(rsa|dsa) ([a-zA-Z0-9+/]+={0,2})(?: (.*))?", 6);
    /**
     * Maps dotted OID strings to short distinguished-name labels; it is static and filled once by
     * the initializer below, so every caller shares the same table.
     */
    protected static Hashtable OID_NAMES = new Hashtable();

    static
    {
        MapUtil.put(CertificateUtils.OID_NAMES, "1.2.840.113549.1.9.1", "E"); //emailAddress
        MapUtil.put(CertificateUtils.OID_NAMES, "2.5.4.3", "CN"); //commonName
        MapUtil.put(CertificateUtils.OID_NAMES, "2.5.4.6", "C"); //countryName
        MapUtil.put(CertificateUtils.OID_NAMES, "2.5.4.7", "L"); //localityName
        MapUtil.put(CertificateUtils.OID_NAMES, "2.5.4.8", "S"); //stateOrProvinceName
        MapUtil.put(CertificateUtils.OID_NAMES, "2.5.4.9", "STREET"); //streetAddress
        MapUtil.put(CertificateUtils.OID_NAMES, "2.5.4.10", "O"); //organizationName
        MapUtil.put(CertificateUtils.OID_NAMES, "2.5.4.11", "OU"); //organizationalUnitName
        MapUtil.put(CertificateUtils.OID_NAMES, "2.5.4.12", "T"); //title
        MapUtil.put(CertificateUtils.OID_NAMES, "2.5.4.17", "PostalCode"); //postalCode
    }

    /**
     * Looks the OID up in OID_NAMES; only the ten OIDs registered in the static block have a
     * label.
     */
    public static String getOidName(String oid)
    {
        return (String) MapUtil.get(CertificateUtils.OID_NAMES, oid);
    }

    /**
     * Formats 2 and 3 select a PKCS#12 store; 4, 5 and any other value fall back to JKS. The store
     * is returned without being loaded. An unknown type or provider surfaces as ProtocolException
     * 271.
     */
    public static KeyStore openKeyStore(int keyFormat, String provider)
    {
        KeyStore myStore;
        String storeName = "jks";
        switch (keyFormat)
        {
            case 2:
            case 3:
                storeName = "pkcs12";
                break;
            case 4:
            case 5:
                storeName = "jks";
                break;
        }

        try
        {
            // The second argument is used as the KeyStore provider name.
            if (provider != null && provider.length() > 0)
            {
                myStore = KeyStore.getInstance(storeName, provider);
            } else
            {
                myStore = KeyStore.getInstance(storeName);
            }
        } catch (Exception ce)
        {
            String message = "Cannot open certificate store: " + ProtocolException.describe(ce);
            throw new ProtocolException(271, message);
        }
        return myStore;
    }

    /**
     * Reads the whole file into an array sized from File.length() before any read. The loop stops
     * when the buffer is full, because read then returns 0, or at end of stream, when read returns
     * -1. If fewer bytes arrived than that size, 305 is thrown. An empty file yields a zero-length
     * array: a read of length 0 returns 0, and offset 0 equals the size.
     */
    public static byte[] readFile(String file)
    {
        FileInputStream fis;
        try
        {
            fis = new FileInputStream(file);
        } catch (IOException ie)
        {
            String message = "Could not open file (" + file + ").";
            throw new ProtocolException(303, message);
        }

        long fileSize = new File(file).length();
        byte[] blocks = new byte[(int) fileSize];
        int offset = 0;
        try
        {
            int count;
            do
            {
                count = fis.read(blocks, offset, blocks.length - offset);
                if (count > 0 && offset < blocks.length)
                {
                    offset += count;
                } else
                {
                    break;
                }
            } while (true);

        } catch (IOException ie)
        {
            throw new ProtocolException(305, "Could not read file contents (" + file + ").");
        } finally
        {
            // Close errors are ignored so they never hide the read result or the 305 thrown above.
            try
            {
                fis.close();
            } catch (IOException ioe)
            {
            }
        }

        if (offset < blocks.length)
        {
            String message = "Could not read file contents: reached unexpected EOF (" + file + ").";
            throw new ProtocolException(305, message);
        }

        return blocks;
    }

    /**
     * Returns the empty string for null or empty input without hashing. If the digest cannot be
     * created or fails, the encoded form of ComponentBase.EMPTY_BYTES is returned instead of an
     * exception.
     */
    public static String fingerprint(String algorithm, byte[] in)
    {
        if (in == null || in.length == 0)
        {
            return "";
        }

        byte[] fp = ComponentBase.EMPTY_BYTES;
        try
        {
            fp = Digest.create(algorithm).digest(in);
        } catch (Exception ex)
        {
            // keep the default value if hashing fails
        }
        return ByteUtil.toStringDefault(ByteUtil.encodeRange(8, fp, 0, fp.length));
    }

    /**
     * Returns the input unchanged when no PEM block matches, so raw DER passes straight through.
     * Otherwise only the group 9 body is decoded, and any header lines, such as encryption
     * parameters, are dropped.
     */
    protected static byte[] unarmor(byte[] in)
    {
        PemBlock pem = PEM_PATTERN.match(ByteUtil.latin1String(in));
        if (!pem.matched())
        {
            return in;
        }

        return ByteUtil.decodeBytes(1, pem.group(9));
    }

    /**
     * Input made only of ASCII bytes is treated as encoded text and decoded; any byte outside
     * ASCII marks it as binary, which is returned as is.
     */
    public static byte[] decodeBase64IfNeeded(byte[] in)
    {
        if (!ByteUtil.containsNonAscii(in))
        {
            in = ByteUtil.decodeBytes(1, in);
        }
        return in;
    }

    /**
     * Only the exact, case-sensitive names DES-EDE3-CBC and 3des-cbc are accepted, while none is
     * matched ignoring case; anything else throws 271. The iv always serves as the salt when the
     * 24-byte key is derived from the passphrase, and saltFirst is passed into that derivation.
     * When saltFirst is false, iv is also the cipher IV; when it is true, a fresh 8-byte zero
     * array is used instead.
     */
    public static byte[] decrypt(byte[] in, String passphrase, String method, byte[] iv, boolean saltFirst)
    {
        if (method == null || method.equalsIgnoreCase("none"))
        {
            return in;
        } else if (!method.equals("DES-EDE3-CBC") && !method.equals("3des-cbc"))
        {
            String message = "Cannot open certificate store: unknown algorithm identifer \"" + method + "\".";
            throw new ProtocolException(271, message);
        }

        byte[] key = new byte[24];
        byte[] zeroIv = null;
        if (saltFirst)
        {
            zeroIv = new byte[8];
        }

        //Make the cipher.
        BlockCipher cipher = null;
        try
        {
            cipher = DigestUtils.getCipher("3des");
        } catch (Exception cne)
        {
            throw new ProtocolException(271, ProtocolException.describe(cne));
        }
        DigestUtils.setMode(cipher, 1);
        DigestUtils.setPadding(cipher, 1);

        //Produce the key and decrypt.
        try
        {
            CipherParams cipherParams = new CipherParams();
            cipherParams.setPassword(passphrase);
            cipherParams.setSalt(iv);
            cipherParams.deriveInto(0, key, null, saltFirst);
            in = cipher.init(key, !saltFirst ? iv : zeroIv).process(in, 0, in.length);
        } catch (Exception heo)
        {
            String message = "Cannot open certificate store: could not decrypt data (" + ProtocolException.describe(heo) + ").";
            throw new ProtocolException(271, message);
        }
        return in;
    }

    /**
     * Empty input is rejected with 280 before any parsing, and any parse failure is also reported
     * as 280 with the cause's description.
     */
    public static X509Certificate parseCertificate(byte[] certBytes)
    {
        if (certBytes == null || certBytes.length == 0)
        {
            throw new ProtocolException(280, "The certificate could not be decoded: certificate data is empty.");
        }

        InputStream in = new ByteArrayInputStream(certBytes);
        try
        {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(in);
        } catch (Exception e)
        {
            String message = "The certificate could not be decoded: " + ProtocolException.describe(e);
            throw new ProtocolException(280, message);
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException ie)
                {
                }
            }
        }
    }
}
