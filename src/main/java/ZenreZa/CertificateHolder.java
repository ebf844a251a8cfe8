/*
 * Builds an entry around a certificate decoded at construction, so getChain returns it alone and
 * getPrivateKey returns null.
 */
package ZenreZa;

/** A certificate given by its bytes, PEM or DER, such as the one a TLS peer presents. */
class CertificateHolder extends CertificateEntry {

  CertificateHolder(byte[] pem) throws ProtocolException {
    certificate = new CertificateData();
    certificate.decode(ByteUtil.decodeCertificate(pem));
  }
}
