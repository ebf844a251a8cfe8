/*
 * Holds a certificate as one DER element whose tag 48 marks a SEQUENCE.
 */
package ZenreZa;

/** An X.509 certificate, kept as its DER encoding. */
class CertificateData extends EncodableBase {

  CertificateData() {
    tag = 48;
  }
}
