/*
 * Declares access to a store's current certificate and a clear method that closes the store.
 */
package ZenreZa;

import java.security.cert.X509Certificate;

/** What a certificate store gives itself beyond CertificateStoreBase: its current certificate. */
public interface CertificateStoreApi {

  X509Certificate getCertificate();

  void setCertificate(X509Certificate value);

  /** Closes the store. */
  void clear();
}
