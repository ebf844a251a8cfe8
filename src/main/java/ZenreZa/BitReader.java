package ZenreZa;

/**
 * Reads bits least significant first. Input is taken as little-endian 16-bit pairs; an odd byte is
 * moved into the bit buffer while it has room, else peekBits takes the last byte alone.
 */
public class BitReader
{
	private byte [] input;

	private int readPos  = 0;
	private int limit    = 0;
	private int bitBuffer = 0;
	private int bitCount  = 0;


	/**
	 * Returns -1 without consuming anything when too few bits remain. Refills at most once, by 8
	 * or 16 bits, so count must stay at or below 16. That also keeps bitCount under 32 for the int
	 * buffer.
	 */
	public int peekBits (int count)
	{
		if (bitCount < count)
		{
			if (readPos == limit)
			{
				return -1;
			}

			if (readPos == limit - 1)
			{
				// The lone last byte moves in even when it is not enough, so needsInput asks for more.
				bitBuffer |= (input [readPos ++] & 0xFF) << bitCount;
				bitCount += 8;

				if (bitCount < count)
				{
					return -1;
				}
			}
			else
			{
				bitBuffer |= ((input [readPos ++] & 0xFF) | (input [readPos ++] & 0xFF) << 8) << bitCount;
				bitCount += 16;
			}
		}
		
		return bitBuffer & ((1 << count) - 1);
	}

	/**
	 * The caller must already have peeked at least count bits.
	 */
	public void skipBits (int count)
	{
		bitBuffer >>= count;
		bitCount -= count;
	}
	
	public int readBits (int count)
		throws ProtocolException
	{
		int result = peekBits (count);
		
		if (result == -1)
		{
			throw new ProtocolException (130, "Out of input");
		}
		else
		{
			skipBits (count);		
			
			return result;
		}		
	}

	public int tryReadBits (int count)
	{
		int result = peekBits (count);
		
		if (result != -1)
		{
			skipBits (count);
		}

		return result;
	}

	public int getBitCount ()
	{
		return bitCount;
	}

	public int getAvailableBytes ()
	{
		return limit - readPos + (bitCount >> 3);
	}

	/**
	 * Drops the bits up to the next byte boundary; bitCount 13 becomes 8.
	 */
	public void alignToByte ()
	{
		bitBuffer >>= (bitCount & 0x07);
		bitCount &= 0xFFF8;
	}

	public boolean isAtEnd ()
	{
		return readPos == limit;
	}

	/**
	 * Expects byte alignment. Whole bytes come from the bit buffer first, then a straight copy
	 * from input.
	 */
	public int readBytes (byte [] bytes, int offset, int count)
	{
		int countRead = 0;

		for (; bitCount > 0 && count > 0; count --, countRead ++, offset ++)
		{
			bytes [offset] = (byte) bitBuffer;

			bitBuffer >>= 8;
			bitCount -= 8;
		}

		if (count == 0)
		{
			return countRead;
		}		
		
		int countToCopy = limit - readPos;
		
		if (count > countToCopy)
		{
			count = countToCopy;
		}
		
		System.arraycopy (input, readPos, bytes, offset, count);
		readPos += count;

		// An odd number of bytes left moves one into the bit buffer, so later refills read whole
		// pairs again.
		if (((readPos - limit) & 0x01) != 0)
		{
			bitBuffer = input[readPos++] & 0xFF;
			bitCount = 8;
		}

		return countRead + count;
	}
	
	/**
	 * Unread bytes are kept ahead of the new ones. An odd total pulls the first byte into the bit
	 * buffer so the rest stays even, unless the buffer holds 24 bits or more and it would not fit.
	 */
	public void setInput (byte [] bytes, int offset, int count)
		throws ProtocolException
	{
		if (readPos < limit)
		{
			// If we have bytes that are already in input, shift them up.
			
			byte [] shiftBuffer = new byte [limit + count - readPos];

			System.arraycopy (input, readPos, shiftBuffer, 0, limit - readPos);
			System.arraycopy (bytes, offset, shiftBuffer, limit - readPos, count);
			
			bytes = shiftBuffer;
			count = bytes.length;
			offset = 0;
		}

		int last = offset + count;

		if (offset < 0 || last > bytes.length || offset > last)
		{
			throw new ProtocolException (199, "Argument out of range");
		}

		if ((count & 1) != 0 && bitCount < 24)
		{
			bitBuffer |= (bytes [offset++] & 0xFF) << bitCount;
			bitCount += 8;
		}

		input = bytes;
		readPos = offset;
		limit = last;
	}
	
}
