/*
 * Keeps a store's settings and certificate state and gives every store operation a default:
 * operations that need a real store throw error 702 naming the store type, while containsKey,
 * getFriendlyName and findPublicKey answer false, empty and null. The protected helpers derive a
 * subject, SHA-1 thumbprint or public key from a CertificateData by parsing its encoding each
 * time.
 */
package ZenreZa;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Vector;

/**
 * The settings of a certificate store and its handling of store types 6 and above, which are
 * not available here and fail with error 702.
 */
public class CertificateStoreBase {

  protected static final byte[] DEFAULT_BYTES = ComponentBase.EMPTY_BYTES;

  protected int storeType;
  protected String storePassword;
  protected String storeProvider = "";
  /** The password given to open, for the keys of a PKCS#12 store. */
  protected String password;
  /** The key password used when none is given. */
  protected char[] defaultKeyPassword;
  /**
   * Starts as the shared empty array, so an unset encoding has length 0 rather than being null.
   */
  protected byte[] certEncoded = DEFAULT_BYTES;
  protected String certSubject = "";
  /** The certificates read from a PKCS#12 store, as CertificateEntry. */
  protected Vector certificates = new Vector();
  protected boolean active;

  public void setActive(boolean b) {
    active = b;
  }

  /**
   * The store type given here is not recorded, so the error message shows the storeType already
   * held.
   */
  public void open(int aStoreType, byte[] aStore, String aPassword) {
    throw unavailable();
  }

  public CertificateInfo loadCertificate(String aCertStore, byte[] aCert) {
    throw unavailable();
  }

  public CertificateEntry[] getCertificateEntries(String storeName) {
    throw unavailable();
  }

  public String getAlias(String certNameOrAlias) {
    throw unavailable();
  }

  public boolean hasKey(String alias) {
    throw unavailable();
  }

  public PrivateKey getPrivateKey(String alias, String password) {
    throw unavailable();
  }

  public Certificate[] getCertificateChain(String certAlias) {
    throw unavailable();
  }

  public PublicKey getPublicKey(String certNameOrAlias, byte[] blob) {
    throw unavailable();
  }

  /** Whether Pkcs12Store keeps a key under the alias; a key store answers with hasKey. */
  public boolean containsKey(String alias) {
    return false;
  }

  public String getFriendlyName(String alias) {
    return "";
  }

  public PublicKey findPublicKey(String alias, byte[] thumbprint) {
    return null;
  }

  protected String getSubject(CertificateData cert) {
    // Parses the whole certificate on each call; the name text comes from the platform's X.509
    // formatting.
    return CertificateUtils.parseCertificate(cert.getEncoded()).getSubjectDN().toString();
  }

  /** The SHA-1 hash of the certificate's encoding. */
  protected byte[] getThumbprint(CertificateData cert) {
    // The hash covers the DER bytes of the entire certificate, not just its key.
    return Digest.create("SHA1").digest(cert.getEncoded());
  }

  protected PublicKey getPublicKey(CertificateData cert) {
    return CertificateUtils.parseCertificate(cert.getEncoded()).getPublicKey();
  }

  /**
   * Returns rather than throws, so each caller writes throw unavailable() and the compiler sees
   * the method end.
   */
  private ProtocolException unavailable() {
    return new ProtocolException(702, "Functionality not available: cannot use certificate store type \""
        + storeType + "\" in Java.");
  }
}
