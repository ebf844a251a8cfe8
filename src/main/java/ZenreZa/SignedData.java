package ZenreZa;

/** PKCS#7 signed content, kept whole and not looked into. */
class SignedData extends EncodableBase {
}
