/*
 * Creates a CA, a leaf certificate signed by it and several key containers in a temporary
 * directory, then reads them through Pkcs12Store, CertificateStore and CertificateUtils. Each
 * check compares against what openssl itself reports, such as the leaf's modulus or fingerprints,
 * rather than against fixed values. openssl and keytool must be on the path, and makeInputs must
 * finish before any test reads a file.
 */
package ZenreZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Certificates, keys and stores made at test time by openssl and keytool. */
public class CertificateTest {

  /**
   * Set once by makeInputs, and used as the working directory of every command and as the base of
   * every file read.
   */
  private static File dir;

  private static String run(String... command) throws Exception {
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // stderr is merged into the captured text, so a nonzero exit fails the test with the tool's
    // own messages shown.
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  private static byte[] read(String name) throws Exception {
    return Files.readAllBytes(new File(dir, name).toPath());
  }

  @BeforeClass
  public static void makeInputs() throws Exception {
    dir = Files.createTempDirectory("certs").toFile();
    // A self-signed CA valid for 30 days, whose key signs the leaf below.
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key",
        "-out", "ca.crt", "-subj", "/CN=Test CA", "-days", "30");
    run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out",
        "leaf.csr", "-subj", "/CN=leaf/O=Org");
    // describeCertificate expects this fixed serial to read back as 1234abcd.
    run("openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.crt", "-CAkey", "ca.key",
        "-set_serial", "0x1234abcd", "-days", "30", "-out", "leaf.crt");
    // Includes the CA certificate and uses 3DES for both bags, so the store holds two
    // certificates.
    run("openssl", "pkcs12", "-export", "-in", "leaf.crt", "-inkey", "leaf.key", "-certfile",
        "ca.crt", "-name", "leaf", "-passout", "pass:secret", "-certpbe", "PBE-SHA1-3DES",
        "-keypbe", "PBE-SHA1-3DES", "-macalg", "sha1", "-out", "des.p12");
    // Without -certfile, this container holds only the leaf certificate.
    run("openssl", "pkcs12", "-export", "-legacy", "-in", "leaf.crt", "-inkey", "leaf.key",
        "-name", "leaf", "-passout", "pass:secret", "-out", "rc2.p12");
    // Converted from des.p12, so the JKS keeps the two-certificate chain under the alias leaf.
    run("keytool", "-importkeystore", "-srckeystore", "des.p12", "-srcstoretype", "PKCS12",
        "-srcstorepass", "secret", "-destkeystore", "leaf.jks", "-deststoretype", "JKS",
        "-deststorepass", "secret");
    // A traditional PEM key encrypted with DES-EDE3-CBC, whose IV appears in its DEK-Info header.
    run("openssl", "rsa", "-in", "leaf.key", "-des3", "-traditional", "-passout",
        "pass:secret", "-out", "enc.pem");
    // The unencrypted key in DER, which decryptPemPrivateKey compares byte for byte with the
    // decrypted PEM body.
    run("openssl", "rsa", "-in", "leaf.key", "-traditional", "-outform", "DER", "-out",
        "leaf.der");
  }

  private static BigInteger leafModulus() throws Exception {
    String out = run("openssl", "x509", "-in", "leaf.crt", "-noout", "-modulus");
    // openssl prints "Modulus=" followed by hex, so the prefix is cut off and the rest is parsed
    // in base 16.
    return new BigInteger(out.trim().substring("Modulus=".length()), 16);
  }

  /** Opens the PKCS#12 data as a blob and reads the leaf certificate and its key. */
  private static void readPkcs12(String file, int certificates) throws Exception {
    Pkcs12Store store = new Pkcs12Store();
    // Type 3 is given the file's bytes, unlike the file path given for types 2 and 4 elsewhere.
    store.open(3, read(file), "secret");
    assertEquals(certificates, store.certificates.size());

    PublicKey pub = store.findPublicKey("CN=leaf", null);
    assertEquals(leafModulus(), ((RSAPublicKey) pub).getModulus());

    String id = null;
    // Only the leaf's key is in the container, so the certificate whose localKeyId also names a
    // key entry is the leaf, and id ends up as its id.
    for (Object o : store.certificates) {
      CertificateEntry e = (CertificateEntry) o;
      if (store.containsKey(e.localKeyId)) {
        id = e.localKeyId;
      }
    }
    assertNotNull(id);
    assertEquals("leaf", store.getFriendlyName(id));
    PrivateKey key = store.getPrivateKey(id, null);
    assertEquals(leafModulus(), ((RSAPrivateKey) key).getModulus());
  }

  @Test
  public void pkcs12WithTripleDesBags() throws Exception {
    readPkcs12("des.p12", 2);
  }

  @Test
  public void pkcs12WithRc2CertificateBag() throws Exception {
    readPkcs12("rc2.p12", 1);
  }

  @Test
  public void pkcs12RefusesWrongPassword() throws Exception {
    for (String file : new String[] {"des.p12", "rc2.p12"}) {
      Pkcs12Store store = new Pkcs12Store();
      try {
        // Any ProtocolException passes, whatever its code.
        store.open(2, new File(dir, file).getPath().getBytes(), "wrong");
        fail(file);
      }
      catch (ProtocolException ex) {
        // Usually 271 from the padding check; a wrong key that happens to leave good padding
        // fails when its output is read.
      }
    }
  }

  @Test
  public void keyStoreLookups() throws Exception {
    // Type 4 opens the JKS by path and type 3 opens the PKCS#12 bytes; both must give the same
    // answers for the alias leaf.
    for (int type : new int[] {4, 3}) {
      CertificateStore store = new CertificateStore();
      store.open(type, type == 4 ? new File(dir, "leaf.jks").getPath().getBytes()
          : read("des.p12"), "secret");
      assertTrue(store.hasKey("leaf"));
      Certificate[] chain = store.getCertificateChain("leaf");
      assertEquals(2, chain.length);
      assertEquals(2, store.getCertificateEntries("leaf").length);
      assertEquals(0, store.getCertificateEntries("unknown").length);
      assertEquals(leafModulus(), ((RSAPrivateKey) store.getPrivateKey("leaf", "secret")).getModulus());
      // The subject is given in lower case, and the lookup still finds the leaf.
      assertTrue(store.findCertificate("cn=leaf", null).getIssuerDN().toString().contains("Test CA"));
    }
  }

  @Test
  public void describeCertificate() throws Exception {
    CertificateStore store = new CertificateStore();
    store.open(4, new File(dir, "leaf.jks").getPath().getBytes(), "secret");
    CertificateInfo info = store.loadCertificate("cn=leaf", null);

    String sha1 = run("openssl", "x509", "-in", "leaf.crt", "-noout", "-fingerprint", "-sha1");
    String md5 = run("openssl", "x509", "-in", "leaf.crt", "-noout", "-fingerprint", "-md5");
    // openssl prints the fingerprint after '=' as colon-separated hex, so the colons are removed
    // and the store's value is upper-cased before the two are compared.
    assertEquals(sha1.substring(sha1.indexOf('=') + 1).trim().replace(":", ""),
        info.sha1Fingerprint.toUpperCase());
    assertEquals(md5.substring(md5.indexOf('=') + 1).trim().replace(":", ""),
        info.md5Fingerprint.toUpperCase());
    assertEquals("1234abcd", info.serialNumber);
    assertTrue(info.subject, info.subject.contains("CN=leaf"));
    assertTrue(info.issuer, info.issuer.contains("CN=Test CA"));
    assertEquals("leaf", info.alias);
    assertEquals(2048, info.publicKeyLength);
    // Expects a two-digit day, a three-letter month, a four-digit year and an hh:mm:ss time.
    assertTrue(info.expirationDate,
        info.expirationDate.matches("\\d\\d-\\w{3}-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
  }

  @Test
  public void decryptPemPrivateKey() throws Exception {
    byte[] pem = read("enc.pem");
    Matcher m = Pattern.compile("DEK-Info: DES-EDE3-CBC,([0-9A-F]+)")
        .matcher(new String(pem, StandardCharsets.US_ASCII));
    assertTrue(m.find());
    // toByteArray adds a leading zero sign byte when the top bit is set, giving 9 bytes; keeping
    // the last 8 gives back the IV.
    byte[] iv = new BigInteger(m.group(1), 16).toByteArray();
    iv = java.util.Arrays.copyOfRange(iv, iv.length - 8, iv.length);

    // unarmor strips the PEM text, leaving the encrypted bytes that decrypt takes along with the
    // password and IV.
    byte[] body = CertificateUtils.unarmor(pem);
    assertArrayEquals(read("leaf.der"),
        CertificateUtils.decrypt(body, "secret", "DES-EDE3-CBC", iv, false));
    try {
      // A wrong key is refused by the padding check, unless the padding happens to come out good.
      assertFalse(java.util.Arrays.equals(read("leaf.der"),
          CertificateUtils.decrypt(body, "wrong", "DES-EDE3-CBC", iv, false)));
    }
    catch (ProtocolException ex) {
      assertEquals(271, ex.getCode());
    }
  }
}
