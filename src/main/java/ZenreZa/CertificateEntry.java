package ZenreZa;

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
}
