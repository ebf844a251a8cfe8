package ZenreZa;

/** PKCS#7 enveloped content, kept whole and not looked into. */
class EnvelopedData extends EncodableBase {
}
