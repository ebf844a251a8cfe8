/*
 * Decodes a PKCS#1 RSA private key into eight Asn1Integer fields.
 */
package ZenreZa;

/**
 * RSAPrivateKey ::= SEQUENCE { version, modulus, publicExponent, privateExponent, prime1,
 * prime2, exponent1, exponent2, coefficient }, all INTEGER
 */
class RsaPrivateKey extends EncodableBase {

  Asn1Integer modulus = new Asn1Integer();
  Asn1Integer publicExponent = new Asn1Integer();
  Asn1Integer privateExponent = new Asn1Integer();
  Asn1Integer prime1 = new Asn1Integer();
  Asn1Integer prime2 = new Asn1Integer();
  Asn1Integer exponent1 = new Asn1Integer();
  Asn1Integer exponent2 = new Asn1Integer();
  Asn1Integer coefficient = new Asn1Integer();

  RsaPrivateKey() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    // The fields are passed in SEQUENCE order, so this order must match the structure. The leading
    // version goes into a throwaway Asn1Integer and is not kept.
    decodeFields(in, new Asn1Integer(), modulus, publicExponent, privateExponent, prime1,
        prime2, exponent1, exponent2, coefficient);
  }
}
