package ZenreZa;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * One certificate: either where it is kept (store type, store, password and subject) or, as a
 * PKCS#12 bag holds it, the certificate itself with the local key id that links it to its key.
 */
public class CertificateEntry {

  int storeType;
  byte[] store;
  String storePassword;
  String subject;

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

  /**
   * The key store that keeps this entry, loaded: types 2 and 4 name a file, 3 and 5 hold the
   * store itself.
   */
  KeyStore openStore() throws Exception {
    KeyStore keyStore = CertificateUtils.openKeyStore(storeType, null);
    InputStream in = (storeType == 2 || storeType == 4)
        ? new FileInputStream(ByteUtil.toStringDefault(store)) : new ByteArrayInputStream(store);
    try {
      keyStore.load(in, storePassword == null ? null : storePassword.toCharArray());
    } finally {
      in.close();
    }
    return keyStore;
  }

  /** The alias of the store entry whose certificate has this entry's subject, or null. */
  String getAlias() throws ProtocolException {
    try {
      KeyStore keyStore = openStore();
      for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
        String alias = (String) e.nextElement();
        Certificate c = keyStore.getCertificate(alias);
        if (c instanceof X509Certificate && ((X509Certificate) c).getSubjectDN().getName().equals(subject))
          return alias;
      }
      return null;
    } catch (Exception e) {
      throw new ProtocolException(e);
    }
  }

  /** The certificate first, then those that sign it, as far as the store knows them. */
  Certificate[] getChain() throws ProtocolException {
    if (certificate != null)
      return new Certificate[] {CertificateUtils.parseCertificate(certificate.getEncoded())};
    try {
      String alias = getAlias();
      KeyStore keyStore = openStore();
      Certificate[] chain = keyStore.getCertificateChain(alias);
      return chain != null ? chain : new Certificate[] {keyStore.getCertificate(alias)};
    } catch (Exception e) {
      throw new ProtocolException(e);
    }
  }

  /** The key of the certificate, under the store's password; null without one. */
  PrivateKey getPrivateKey() throws ProtocolException {
    if (certificate != null)
      return null;
    try {
      char[] password = storePassword == null ? null : storePassword.toCharArray();
      return (PrivateKey) openStore().getKey(getAlias(), password);
    } catch (Exception e) {
      throw new ProtocolException(e);
    }
  }

  /** The algorithm of the certificate's key ("RSA", "EC"), which a TLS key type ends with. */
  String getClientKeyType() throws ProtocolException {
    return getChain()[0].getPublicKey().getAlgorithm();
  }

  String getServerKeyType() throws ProtocolException {
    return getClientKeyType();
  }
}
