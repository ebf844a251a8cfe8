/*
 * Packs bit fields, least significant bit first, into a growable byte buffer and hands the bytes
 * out through readBytes. writeBits stores every full 16 bits as two bytes, low byte first.
 * flushBits writes the remaining partial bits padded with zeros. readBytes drains bytes from
 * readPos and resets both positions to zero once everything has been read.
 */
package ZenreZa;

public class BitWriter
{
	int readPos;
	int writePos;
	int bitBuffer;
	int bitCount;

	
	protected byte [] buffer = new byte[33068];

	int growThreshold = buffer.length - 20;

	public void reset ()
	{
		readPos   = 0;
		writePos  = 0;
		bitBuffer = 0;
		bitCount  = 0;
	}

	public void grow ()
	{
		byte [] newBytes = new byte [buffer.length * 2];
		
		System.arraycopy (buffer, 0, newBytes, 0, buffer.length);

		buffer = newBytes;
		growThreshold = buffer.length - 20;
	}

	public void flushBits ()
	{
		if (writePos == buffer.length)
		{
			grow ();
		}

		if (bitCount > 0)
		{
			buffer[writePos++] = (byte) bitBuffer;
		}

		if (bitCount > 8)
		{
			buffer[writePos++] = (byte) (bitBuffer >> 8);
		}

		bitBuffer = 0;
		bitCount  = 0;
	}

	public void writeBits (int bits, int n)
	{
		// Example: writeBits(5, 3) then writeBits(0x1FFF, 13) gives bitBuffer 0xFFFD with 16 bits,
		// so 0xFD and then 0xFF are stored. Any bits of the value above n would be ORed into the
		// fields that follow.
		bitBuffer |= bits << bitCount;
		bitCount  += n;

		if (bitCount >= 16)
		{
			if (writePos > growThreshold)
			{
				grow ();
			}

			buffer[writePos++] = (byte) bitBuffer;
			buffer[writePos++] = (byte) (bitBuffer >> 8);

			bitBuffer >>>= 16;
			bitCount -= 16;
		}
	}

	public boolean isEmpty ()
	{
		return writePos == 0;
	}

	public int readBytes (byte[] bytes, int offset, int count)
	{
		if (bitCount >= 8)
		{
			buffer[writePos++] = (byte) bitBuffer;
			bitBuffer >>>= 8;
			bitCount -= 8;
		}

		int countToCopy = Math.min (count, writePos - readPos);

		System.arraycopy (buffer, readPos, bytes, offset, countToCopy);

		readPos += countToCopy;

		if (readPos == writePos)
		{
			readPos = writePos = 0;
		}

		return countToCopy;
	}
	
}
