/*
 * Tests TransferState's codecs, digests, HMAC, uuencode files and split output. Each case resets
 * the state, picks a mode number, and gives input as bytes, a file path or a caller's stream. It
 * then calls encode or decode and reads the result back as bytes, data, a file or a stream. The
 * encode and decode helpers keep that order of reset, setMode, input and call. The HMAC key, HMAC
 * algorithm and maximum file size are set through configure strings, and assertCode checks the
 * error code of a failing call.
 */
package ZenreZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferStateTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Every byte value, twice, so that each codec meets high bytes, CR, LF, '=' and '%'. */
  private static byte[] allBytes() {
    // Byte i is i*7 modulo 256; since 7 is odd, the first 256 values are all distinct, and i=37,
    // for instance, gives 259, stored as 3. The second 256 repeat them.
    byte[] b = new byte[512];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) (i * 7);
    }
    return b;
  }

  private static String hex(byte[] b) {
    // Turns a digest result into a hex string to compare with an expected value.
    return new String(TransferState.hexEncode(b, false), StandardCharsets.US_ASCII);
  }

  private static byte[] encode(TransferState ts, int mode, byte[] plain) {
    // reset comes first so that files, streams or data from an earlier case do not carry into this
    // one.
    ts.reset();
    ts.setMode(mode);
    ts.setData(plain);
    ts.encode();
    return ts.getBytes();
  }

  private static byte[] decode(TransferState ts, int mode, byte[] encoded) {
    ts.reset();
    ts.setMode(mode);
    ts.setBytes(encoded);
    ts.decode();
    return ts.getData();
  }

  /** Reads its first part, then its second: a read that reaches the first part's end stops there. */
  private static InputStream twoParts(String first, String second) {
    return new SequenceInputStream(new ByteArrayInputStream(first.getBytes()), new ByteArrayInputStream(second.getBytes()));
  }

  private static void assertCode(int code, Runnable r) {
    try {
      r.run();
      fail("no error");
    }
    catch (ProtocolException e) {
      // The exception's message becomes the assertion message, so a wrong code shows what failed.
      assertEquals(e.getMessage(), code, e.getCode());
    }
  }

  @Test
  public void encodesDecodesAndHashesBytesAndFiles() throws Exception {
    List<Integer> progress = new ArrayList<>();
    // The method reference adds every reported progress value to the list.
    TransferState ts = new TransferState((ProgressListener) progress::add, new Object());
    byte[] plain = allBytes();

    // base64, quoted-printable, URL, yEnc and hex from bytes and back
    for (int mode : new int[] {1, 2, 3, 5, 8}) {
      // Each mode must round-trip all 512 bytes exactly.
      assertArrayEquals("mode " + mode, plain, decode(ts, mode, encode(ts, mode, plain)));
    }
    assertEquals("aGVsbG8=", new String(encode(ts, 1, "hello".getBytes()), StandardCharsets.US_ASCII));
    // A space becomes %20 rather than a plus sign, and & is escaped too.
    assertEquals("a%20b%26", new String(encode(ts, 3, "a b&".getBytes()), StandardCharsets.US_ASCII));
    // XML character references, decimal and hexadecimal
    assertEquals("A<B", new String(decode(ts, 9, "&#65;&lt;&#x42;".getBytes()), StandardCharsets.US_ASCII));
    // Over the calls above, progress starts at 0 and ends at 100.
    assertEquals(0, (int) progress.get(0));
    assertEquals(100, (int) progress.get(progress.size() - 1));

    // MD5 and SHA-1
    assertArrayEquals(MessageDigest.getInstance("MD5").digest(plain), encode(ts, 6, plain));
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(plain), encode(ts, 7, plain));

    // HMAC (RFC 2202 test case 2), keyed through the configuration
    ts.configure("HMACKey=Jefe");
    assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
        hex(encode(ts, 10, "what do ya want for nothing?".getBytes())));

    // uuencode from a file into a file, and back into a file named by the header
    File in = tmp.newFile("in.bin");
    Files.write(in.toPath(), plain);
    File uu = new File(tmp.getRoot(), "in.uu");
    ts.reset();
    ts.setMode(0);
    // setFileName gives the name for the begin line, setFilePath the input file and setText the
    // output file.
    ts.setFileName("out.bin");
    ts.setFilePath(in.getPath());
    ts.setText(uu.getPath());
    ts.encode();
    assertTrue(new String(Files.readAllBytes(uu.toPath()), StandardCharsets.US_ASCII).startsWith("begin 755 out.bin\r\n"));
    ts.reset();
    // For decoding, the file name is a folder ending in a separator, and the output file takes its
    // name from the begin line, here out.bin.
    ts.setFileName(tmp.getRoot().getPath() + File.separator);
    ts.setText(uu.getPath());
    ts.decode();
    assertArrayEquals(plain, Files.readAllBytes(new File(tmp.getRoot(), "out.bin").toPath()));
  }

  @Test
  public void uuencodeUsesTheStandardAlphabetForHighBytes() {
    TransferState ts = new TransferState(null, new Object());
    ts.setFileName("x.bin");
    String text = new String(encode(ts, 0, new byte[] {(byte) 0x80, (byte) 0xFF, 1}), StandardCharsets.ISO_8859_1);
    // The mode 755 goes on the begin line; the three input bytes make one data line, followed by
    // the empty line and end.
    assertEquals("begin 755 x.bin\r\n#@/\\!\r\n`\r\nend\r\n", text);
  }

  @Test
  public void uudecodeKeepsToItsFolderAndToExistingFiles() throws Exception {
    TransferState ts = new TransferState(null, new Object());
    String folder = tmp.getRoot().getPath() + File.separator;
    ts.setMode(0);
    ts.setFileName(folder);
    // A begin-line name that steps to the parent folder is refused with code 3.
    ts.setBytes("begin 644 ../evil.bin\r\n#@/\\!\r\n`\r\nend\r\n".getBytes());
    assertCode(3, ts::decode);

    File existing = tmp.newFile("x.bin");
    ts.setFileName(folder);
    ts.setBytes("begin 644 x.bin\r\n#@/\\!\r\n`\r\nend\r\n".getBytes());
    // An existing file of that name is refused with code 8 until setOverwrite(true); the decode
    // after that replaces it with the decoded bytes.
    assertCode(8, ts::decode);
    ts.setFileName(folder);
    ts.setOverwrite(true);
    ts.decode();
    assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xFF, 1}, Files.readAllBytes(existing.toPath()));
  }

  @Test
  public void codesThroughTheCallersStreams() throws Exception {
    TransferState ts = new TransferState(null, new Object());
    // uudecode into the caller's stream reads the begin line first, as it does into a file
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    ts.setMode(0);
    // With an output stream set, the decoded bytes go to the stream, and no folder is needed.
    ts.setOutputStream(sink);
    ts.setBytes("begin 644 x.bin\r\n#@/\\!\r\n`\r\nend\r\n".getBytes());
    ts.decode();
    assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xFF, 1}, sink.toByteArray());

    // A stream may return fewer bytes than asked before its end, as SequenceInputStream does where
    // its parts meet (and SplitFileInputStream where its files meet): base64 pads only at the end,
    // hex takes a byte's two digits from two reads.
    ts.reset();
    ts.setMode(1);
    ts.setInputStream(twoParts("ab", "c"));
    ts.encode();
    // Short reads of "ab" and then "c" still make one unpadded group for "abc".
    assertEquals("YWJj", new String(ts.getBytes(), StandardCharsets.US_ASCII));
    ts.reset();
    ts.setMode(8);
    ts.setInputStream(twoParts("6", "1"));
    ts.decode();
    // The hex digits 6 and 1 come from separate reads and still join into the byte 0x61.
    assertArrayEquals("a".getBytes(), ts.getData());

    // ByteBufferStream, handed in as such a stream, ends a bulk read at its end with -1, as the
    // read-to-the-end loops (base64, XML) want; 0 kept them reading forever
    InputStream in = new ByteBufferStream("ab".getBytes());
    assertEquals(2, in.read(new byte[4], 0, 4));
    assertEquals(-1, in.read(new byte[4], 0, 4));
  }

  @Test
  public void yencChecksTheCrcOfItsTrailerLine() {
    TransferState ts = new TransferState(null, new Object());
    String text = new String(encode(ts, 5, "abc".getBytes()), StandardCharsets.ISO_8859_1);
    // The encoder writes the size and the crc32 on the trailer line.
    assertTrue(text, text.endsWith("=yend size=3 crc32=352441c2"));
    // A yEnc file ends its trailer line with CRLF, as any other line.
    assertArrayEquals("abc".getBytes(), decode(ts, 5, (text + "\r\n").getBytes(StandardCharsets.ISO_8859_1)));
    byte[] corrupt = (text.replace("352441c2", "352441c3") + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
    // Changing the last crc digit must make decode fail with code 1.
    assertCode(1, () -> decode(ts, 5, corrupt));
  }

  @Test
  public void quotedPrintableKeepsLinesShortAndRejectsBadEscapes() {
    TransferState ts = new TransferState(null, new Object());
    byte[] plain = ("a".repeat(100) + "\r\nb \r\n").getBytes();
    // The 100 'a' bytes exceed one line, so the encoder breaks them into lines of at most 76
    // characters.
    String text = new String(encode(ts, 2, plain), StandardCharsets.US_ASCII);
    for (String line : text.split("\r\n")) {
      assertTrue(line, line.length() <= 76);
    }
    // The space before the line break is written as =20 so that it is kept.
    assertTrue(text, text.contains("\r\nb=20\r\n"));
    assertArrayEquals(plain, decode(ts, 2, text.getBytes()));
    // =ZZ is not a hex escape, so decode fails with code 1.
    assertCode(1, () -> decode(ts, 2, "a=ZZ".getBytes()));
  }

  @Test
  public void hmacTakesAHexKeyATruncationAndRefusesOtherAlgorithms() {
    TransferState ts = new TransferState(null, new Object());
    // A key that starts with 0x is read as hex bytes, here sixteen bytes of 0x0b.
    ts.configure("HMTCUas=7t4s9a0h0l6u2p6v0r7l3q2j0h6q9n7n4r");
    ts.configure("HMACAlgorithm=MD5-96");
    // RFC 2202, HMAC-MD5 test case 1, cut to 96 bits
    assertEquals("9294727a3638bb1c13f48ef8", hex(encode(ts, 10, "Hi There".getBytes())));
    ts.configure("HMACAlgorithm=SHA256");
    // An algorithm that is not accepted fails with code 19.
    assertCode(19, () -> encode(ts, 10, "Hi There".getBytes()));
  }

  @Test
  public void splitsOutputIntoNumberedFilesAndReadsThemBackAsOne() throws Exception {
    TransferState ts = new TransferState(null, new Object());
    String base = new File(tmp.getRoot(), "part").getPath();
    // MaxFileSize=100 splits the output into files named from the base path with .1, .2 and so on.
    ts.configure("MaxFileSize=100");
    ts.setMode(1);
    ts.setData(allBytes());
    ts.setText(base);
    ts.encode();
    // 684 base64 characters and 9 line breaks make 702 bytes, so 8 files
    assertEquals(8, ts.getResultCount());
    assertEquals(100, new File(base + ".1").length());
    ts.reset();
    // Decoding from the same base name reads all the numbered files back as one input.
    ts.setText(base);
    ts.decode();
    assertArrayEquals(allBytes(), ts.getData());
    assertEquals(8, ts.getResultCount());
  }
}
