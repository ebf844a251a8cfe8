/*
 * Carries the fields of one loaded certificate as plain values filled through package-private
 * setters and read directly by package code. Fingerprints, dates, serial number and version are
 * strings, the key length an int and the extensions a Vector. Each setter only assigns its field,
 * with no validation or copying, so later changes to a passed array or Vector show through here.
 */
package ZenreZa;

import java.util.Vector;

/** The description of a certificate that CertificateStore.loadCertificate gives. */
public class CertificateInfo {

  byte[] encoded;
  String md5Fingerprint;
  String sha1Fingerprint;
  String effectiveDate;
  String expirationDate;
  /** CertificateExtension, critical ones first. */
  Vector extensions;
  String issuer;
  /**
   * The store's name for the certificate; CertificateEntry passes it back to the store to fetch
   * the chain and key.
   */
  String alias;
  String publicKeyAlgorithm;
  int publicKeyLength;
  String serialNumber;
  String signatureAlgorithm;
  String subject;
  String version;

  void setEncoded(byte[] value) {
    encoded = value;
  }

  void setMd5Fingerprint(String value) {
    md5Fingerprint = value;
  }

  void setSha1Fingerprint(String value) {
    sha1Fingerprint = value;
  }

  void setEffectiveDate(String value) {
    effectiveDate = value;
  }

  void setExpirationDate(String value) {
    expirationDate = value;
  }

  void setExtensions(Vector value) {
    extensions = value;
  }

  void setIssuer(String value) {
    issuer = value;
  }

  void setAlias(String value) {
    alias = value;
  }

  void setPublicKeyAlgorithm(String value) {
    publicKeyAlgorithm = value;
  }

  void setPublicKeyLength(int value) {
    publicKeyLength = value;
  }

  void setSerialNumber(String value) {
    serialNumber = value;
  }

  void setSignatureAlgorithm(String value) {
    signatureAlgorithm = value;
  }

  void setSubject(String value) {
    subject = value;
  }

  void setVersion(String value) {
    version = value;
  }
}
