/*
 * Serves a byte array as an InputStream from a position that only the read methods advance; write
 * copies data in at that position without moving it, first growing the array to position plus
 * length when it is too short.
 */
package ZenreZa;

import java.io.IOException;
import java.io.InputStream;

class ByteBufferStream extends InputStream {
	int position = 0;
	byte[] buffer = null;
	
    public ByteBufferStream(byte[] buffer) {
    	this.buffer = buffer;
    }
    public void write(byte[] b, int offset, int length) {
    	if (position + length > buffer.length) {
    		byte[] oldBuffer = new byte[buffer.length];
    		System.arraycopy(buffer, 0, oldBuffer, 0, buffer.length);
    		buffer = new byte[position + length];
    		System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
    	}
    	System.arraycopy(b, offset, buffer, position, length);
    }
	@Override
	public int read() {
		return position < buffer.length ? buffer[position++] & 0xFF : -1;
	}
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		int i;
    	for (i = 0; i < length; i++) {
    		int c = read();
    		if (c == -1)
    			break;
    		if (b != null)
    			b[offset + i] = (byte)c;
    	}
    	// Returns -1 only when nothing was read and bytes were requested, so a zero length gives
    	// 0.
    	return i == 0 && length > 0 ? -1 : i;
	}
}
