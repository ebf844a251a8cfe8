/*
 * Describes a certificate either by where a store keeps it or by its own decoded bytes, and
 * answers chain, key and key-type queries from whichever is present. Store-based answers reopen
 * the store on every call through openStore and look the subject up again to find its alias. An
 * entry that holds its certificate directly yields a one-element chain and never a private key.
 */
package ZenreZa;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * One certificate: either where it is kept (store type, store, password and subject) or, as a
 * PKCS#12 bag holds it, the certificate itself with the local key id that links it to its key.
 */
public class CertificateEntry {

  int storeType;
  byte[] store;
  String storePassword;
  String subject;

  /**
   * Empty until a PKCS#12 bag supplies the local key id.
   */
  String localKeyId = "";
  CertificateData certificate;

  CertificateEntry() {
  }

  CertificateEntry(int storeType, byte[] store, String storePassword, String subject) {
    this.storeType = storeType;
    this.store = store;
    this.storePassword = storePassword;
    this.subject = subject;
  }

  /** The store that keeps this entry, opened. */
  private CertificateStore openStore() throws ProtocolException {
    CertificateStore certStore = new CertificateStore();
    certStore.open(storeType, store, storePassword);
    return certStore;
  }

  /** The alias under which the store keeps this entry's certificate. */
  String getAlias() throws ProtocolException {
    return openStore().loadCertificate(subject, null).alias;
  }

  /** The certificate first, then those that sign it, as far as the store knows them. */
  Certificate[] getChain() throws ProtocolException {
    // A directly held certificate takes precedence over any store settings and is parsed afresh
    // from its encoding on each call.
    if (certificate != null)
      return new Certificate[] {CertificateUtils.parseCertificate(certificate.getEncoded())};
    CertificateStore certStore = openStore();
    Certificate[] chain = certStore.getCertificateChain(certStore.loadCertificate(subject, null).alias);
    // When the store has no chain for the alias, the store's current certificate after
    // loadCertificate is returned as a one-element chain.
    return chain != null ? chain : new Certificate[] {certStore.getCertificate()};
  }

  /** The key of the certificate, under the store's password; null without one. */
  PrivateKey getPrivateKey() throws ProtocolException {
    if (certificate != null)
      return null;
    CertificateStore certStore = openStore();
    return certStore.getPrivateKey(certStore.loadCertificate(subject, null).alias, storePassword);
  }

  /** The algorithm of the certificate's key ("RSA", "EC"), which a TLS key type ends with. */
  String getClientKeyType() throws ProtocolException {
    // Takes the algorithm from the first chain element, so a store-based entry opens its store to
    // answer.
    return getChain()[0].getPublicKey().getAlgorithm();
  }

  String getServerKeyType() throws ProtocolException {
    // Server and client report the same key type.
    return getClientKeyType();
  }
}
