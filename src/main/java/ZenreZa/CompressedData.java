package ZenreZa;

/** PKCS#7 compressed content, kept whole and not looked into. */
class CompressedData extends EncodableBase {
}
