/*
 * Pairs an extension's OID string with its raw value bytes, both set once by the constructor.
 */
package ZenreZa;

/** A certificate extension: its OID and its encoded value. */
public class CertificateExtension {

  String oid;
  byte[] value;

  CertificateExtension(String oid, byte[] value) {
    this.oid = oid;
    this.value = value;
  }
}
