/*
 * Compresses data with the platform Deflater in raw mode and checks that DeflateDecoder restores
 * it, whether the input comes whole or one byte at a time. Streams built by hand with BitWriter
 * check the error codes for a bad header, an incomplete code and truncation. A dynamic block
 * header written with LzEncoder and CodeTree is read back through DynamicHuffman and HuffmanTable.
 */
package ZenreZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

public class DeflateDecoderTest {
	private static byte[] sample() {
		// A fixed seed makes the sample the same on every run, so a failure can be repeated.
		Random random = new Random(12);
		String[] words = { "call ", "touch ", "nurse ", "room 12 ", "alarm\n", "care " };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (out.size() < 90000) {
			byte[] word = words[random.nextInt(words.length)].getBytes(StandardCharsets.US_ASCII);
			out.write(word, 0, word.length);
			// About one word in 50 is followed by up to 2999 random bytes, so the compressed
			// stream mixes matches with stretches that barely compress.
			if (random.nextInt(50) == 0) {
				byte[] noise = new byte[random.nextInt(3000)];
				random.nextBytes(noise);
				out.write(noise, 0, noise.length);
			}
		}
		return out.toByteArray();
	}

	private static byte[] deflate(byte[] data, int level, int strategy) {
		// nowrap true gives a raw deflate stream with no zlib header or checksum, which is the
		// form the decoder reads.
		Deflater deflater = new Deflater(level, true);
		deflater.setStrategy(strategy);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}

	/** Feeds inChunk bytes whenever the decoder asks, reading outChunk bytes at a time. */
	private static byte[] inflate(DeflateDecoder decoder, byte[] z, int inChunk, int outChunk) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[outChunk];
		int pos = 0;
		// Input goes in only when the decoder asks for it, at most inChunk bytes at a time, so
		// with inChunk 1 a call may stop in the middle of a code.
		while (!decoder.isFinished()) {
			if (decoder.needsInput() && pos < z.length) {
				int n = Math.min(inChunk, z.length - pos);
				decoder.setInput(z, pos, n);
				pos += n;
			}
			int n = decoder.inflate(buf, 0, buf.length);
			// When no output came, input is wanted and everything has been fed, streamEnded tells
			// the decoder that no more is coming; this lets a truncated stream end with an error
			// instead of the loop waiting for input.
			if (n == 0 && decoder.needsInput() && pos == z.length && !decoder.isFinished())
				decoder.streamEnded();
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void inflatesDeflaterStreamsFedWholeAndInPieces() {
		byte[] data = sample();
		byte[] shortText = "hello hello hello, short text".getBytes(StandardCharsets.US_ASCII);
		// Level 0 gives stored blocks; the short text gets a fixed block, the sample dynamic ones.
		for (int level : new int[] { 0, 9 }) {
			for (byte[] plain : new byte[][] { data, shortText }) {
				byte[] z = deflate(plain, level, Deflater.DEFAULT_STRATEGY);
				String what = "level " + level + " size " + plain.length;
				assertArrayEquals(what, plain, inflate(new DeflateDecoder(), z, z.length, 65536));
				assertArrayEquals(what, plain, inflate(new DeflateDecoder(), z, 1, 7));
			}
		}
	}

	@Test
	public void bytesAfterTheStreamAreHandedBack() {
		byte[] z = deflate("trailer follows".getBytes(StandardCharsets.US_ASCII), 6, Deflater.DEFAULT_STRATEGY);
		// Four bytes follow the deflate stream; the decoder must stop at the end of the final
		// block and keep them.
		byte[] withTrailer = Arrays.copyOf(z, z.length + 4);
		byte[] trailer = { 1, 2, 3, 4 };
		System.arraycopy(trailer, 0, withTrailer, z.length, 4);
		DeflateDecoder decoder = new DeflateDecoder();
		assertEquals("trailer follows", new String(inflate(decoder, withTrailer, withTrailer.length, 100),
				StandardCharsets.US_ASCII));
		assertEquals(4, decoder.getRemaining());
		assertArrayEquals(trailer, decoder.takeRemaining(4));
	}

	/**
	 * A final dynamic block holding only its end code, whose two distance codes have 2 bits each:
	 * they fill half of the code space.
	 */
	private static byte[] halfFilledDistanceCode() {
		BitWriter out = new BitWriter();
		// Bit 0 marks the final block and bits 1 and 2 hold type 2, dynamic; writeBits writes the
		// lowest bit first.
		out.writeBits(1 | 2 << 1, 3); // final, dynamic
		out.writeBits(0, 5); // 257 literal/length lengths
		out.writeBits(1, 5); // 2 distance lengths
		out.writeBits(19 - 4, 4); // 19 code length lengths
		byte[] codeLengthLengths = new byte[19];
		codeLengthLengths[8] = 1; // 8 is coded 0, 2 is 10 and 9 is 11
		codeLengthLengths[2] = 2;
		codeLengthLengths[9] = 2;
		for (int sym : new DynamicHuffman().codeLengthOrder())
			out.writeBits(codeLengthLengths[sym], 3);
		for (int i = 0; i < 255; i++)
			out.writeBits(0, 1); // literals 0 to 254: 8 bits
		out.writeBits(3 | 3 << 2, 4); // 255 and the end code: 9 bits (codes are written first bit lowest)
		out.writeBits(1 | 1 << 2, 4); // the two distance codes: 2 bits
		// Nine one-bits: after the 255 codes of 8 bits, the two 9-bit codes are 111111110 for 255
		// and 111111111 for the end code.
		out.writeBits(511, 9); // the end code
		out.flushBits();
		byte[] bytes = new byte[100];
		return Arrays.copyOf(bytes, out.readBytes(bytes, 0, bytes.length));
	}

	@Test
	public void badAndTruncatedStreamsFail() {
		byte[] z = deflate(sample(), 6, Deflater.DEFAULT_STRATEGY);
		// The cases are a final block of the reserved type 3, a stored block whose length
		// complement does not match, the first half of a real stream, and the half-filled distance
		// code; the codes below line up with them by index.
		byte[][] bad = { { 0x07 }, { 0x01, 0x05, 0x00, 0x05, 0x00, 1, 2, 3, 4, 5 }, Arrays.copyOf(z, z.length / 2),
				halfFilledDistanceCode() };
		int[] codes = { 101, 101, 150, 101 };
		for (int i = 0; i < bad.length; i++) {
			try {
				inflate(new DeflateDecoder(), bad[i], 100, 100);
				fail("case " + i);
			} catch (ProtocolException e) {
				assertEquals("case " + i, codes[i], e.getCode());
			}
		}
	}

	@Test
	public void dynamicBlockHeaderReadsBackThroughDynamicHuffman() {
		byte[] text = "a care call from room twelve, answered by the nurse on duty".getBytes(StandardCharsets.US_ASCII);
		BitWriter out = new BitWriter();
		// Three bits are left pending and then dropped by reset, so the output starts with the
		// HLIT field.
		out.writeBits(7, 3); // a writer reset with bits pending starts afresh
		out.reset();
		LzEncoder literals = new LzEncoder(286, 15);
		for (byte b : text)
			literals.frequencies[b]++;
		// The end code needs a nonzero frequency to get a code of its own.
		literals.frequencies[256] = 1;
		literals.setOutput(out);
		LzEncoder distances = new LzEncoder(30, 15);
		// Two 1-bit lengths make a complete distance code for symbols 0 and 5.
		distances.bitLengths[0] = 1;
		distances.bitLengths[5] = 1;
		literals.encode();
		distances.encode();
		CodeTree codeLengths = new CodeTree(19, 7);
		literals.countCodes(codeLengths);
		distances.countCodes(codeLengths);
		codeLengths.setOutput(out);

		out.writeBits(257 - 257, 5);
		out.writeBits(6 - 1, 5);
		out.writeBits(19 - 4, 4);
		for (int sym : new DynamicHuffman().codeLengthOrder())
			out.writeBits(codeLengths.bitLengths[sym], 3);
		literals.writeTo(out, codeLengths);
		distances.writeTo(out, codeLengths);
		for (byte b : text)
			literals.writeSymbol(b);
		literals.writeSymbol(256);
		distances.setOutput(out);
		// Distance symbol 5 is written right after the end code only to check the distance
		// decoder; it is not a real match.
		distances.writeSymbol(5);
		out.flushBits();
		byte[] bytes = new byte[1000];
		int n = out.readBytes(bytes, 0, bytes.length);

		BitReader in = new BitReader();
		in.setInput(bytes, 0, n);
		DynamicHuffman header = new DynamicHuffman();
		header.readHeader(in);
		HuffmanTable table = header.getLiteralDecoder();
		for (byte b : text)
			assertEquals(b, table.decodeSymbol(in));
		assertEquals(256, table.decodeSymbol(in));
		assertEquals(5, header.getDistanceDecoder().decodeSymbol(in));
	}
}
