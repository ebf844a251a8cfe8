/*
 * Decodes one PKCS#12 bag, choosing the decoder for its value from the bag's type OID.
 */
package ZenreZa;

/**
 * SafeBag ::= SEQUENCE { bagId OBJECT IDENTIFIER, bagValue [0] EXPLICIT ANY,
 * bagAttributes SET OF Attribute OPTIONAL }. A certificate bag gives a CertBag value and a
 * shrouded key bag an EncryptedPrivateKeyInfo; other bags are kept whole.
 */
class SafeBag extends EncodableBase {

  ObjectIdentifier bagId = new ObjectIdentifier();
  ContentData bagValue = new ContentData(0xa0);
  ElementSet bagAttributes = new ElementSet(0x31) {
    @Override
    EncodableBase newElement() {
      return new Attribute();
    }
  };

  SafeBag() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    DerStream d = decodeFields(in, bagId);
    EncodableBase value;
    // The OID fixes the value's type before bagValue decodes its content. certBag and
    // pkcs8ShroudedKeyBag are decoded; any other bag becomes a plain EncodableBase.
    if (bagId.value.equals("1.2.840.113549.1.12.10.1.3")) {
      value = new CertBag();
    }
    else if (bagId.value.equals("1.2.840.113549.1.12.10.1.2")) {
      value = new EncryptedPrivateKeyInfo();
    }
    else {
      value = new EncodableBase();
    }
    bagValue.decodeContent(d, value);
    // The attributes are optional, so they are decoded only when bytes remain after the value.
    if (!d.isEmpty()) {
      bagAttributes.decode(d);
    }
  }
}
