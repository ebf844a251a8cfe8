/*
 * Static helpers for converting between byte arrays, strings and integers: bounded array copies,
 * charset conversions, big- and little-endian integer packing, hex text, string splitting and
 * joining, and PEM-style framing. Each encode or decode builds its own TransferState, so calls
 * share no state; the only static fields are the two certificate marker arrays. The Base-64 and
 * string wrappers funnel into decodeRange and encodeRange, which turn a ProtocolException into an
 * empty array. decodePem finds the BEGIN marker, falls back to treating the input bytes as a file
 * path, slices up to the END marker, and Base-64-decodes the slice only when it holds no high-bit
 * bytes.
 */
package ZenreZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class ByteUtil extends ByteUtilBase
{
    /**
     * Built once with Latin-1, which gives one byte per character.
     */
    static final byte[] BEGIN_CERT_MARKER = getLatin1Bytes( "-----BEGIN CERTIFICATE-----" );
    static final byte[] END_CERT_MARKER = getLatin1Bytes( "-----END CERTIFICATE-----" );
    
    public static String nullToEmpty( String arg )
    {
        return (arg == null) ? "" : arg;
    }
    
    public static byte[] bytesOrEmpty( byte[] arg )
    {
        // A non-null argument is returned itself, not a copy.
        return (arg == null) ? EMPTY_BYTES : arg;
    }
    
    public static byte[] copyOf( byte[] source )
    {
        // A null source gives EMPTY_BYTES, while a non-null source, even of length zero, gives a
        // new array.
        byte[] ret = EMPTY_BYTES;
        if ( source != null )
        {
            ret = copyRange( source, 0, source.length );
        }
        return ret;
    }
    
    /**
     * Avoids exception by limiting to actual length, and avoiding negative 
     * lengths.
     */
    public static byte[] safeCopyRange( byte[] source, int from, int length )
    {
        byte[] ret = EMPTY_BYTES;
        if ( source != null )
        {
            // Clamping from into 0..source.length first keeps source.length - from below from
            // going negative.
            if ( from < 0 )
            {
                from = 0;
            }
            else if ( from > source.length )
            {
                from = source.length;
            }
            
            if ( length < 0 )
            {
                length = 0;
            }
            
            // Example: source length 10, from 8, length 5 gives length 2, so bytes 8 and 9 are
            // copied; from 12 is clamped to 10 and the copy is empty.
            if ( from + length > source.length )
            {
                length = source.length - from;
            }
            
            ret = copyRange( source, from, length );
        }
        return ret;
    }
    
    /*
     * Copies the given range into a new array.
     */
    private static byte[] copyRange( byte[] source, int from, int length )
    {
        // No bounds checks happen here: copyOf passes the whole array and safeCopyRange passes
        // already clamped values.
        byte[] dest = new byte[length];
        MapUtil.arrayCopy( source, from, dest, 0, length );
        return dest;
    }
        
    static byte[] stringBytes( String str )
    {
        if ( str == null )
        {
            return EMPTY_BYTES;
        }
        // getBytes uses the platform default charset.
        return getBytes( str );
    }
    
    /**
     * Trailing line breaks are replaced by a single CRLF.
     */
    static String ensureTrailingNewline( String str )
    {
        if ( str == null || str.length() == 0 )
        {
            return "";
        }
        
        // Walks back over every trailing CR and LF; for "ab\n\r\n" i stops at 'b' and the result
        // is "ab\r\n".
        int i = str.length() - 1;
        while ( i >= 0 && ( str.charAt( i ) == '\r' || str.charAt( i ) == '\n' ) )
        {
            i--;
        }
        // Every character was a CR or LF, so there is no text to end with a line break.
        if ( i == -1 )
        {
            return "";
        }
        
        return str.substring( 0, i + 1 ) + "\r\n";
    }
    
    static byte[] decodeBase64( byte[] in )
    {
        // Mode 1 is the mode encodeBase64Range passes, so the two are a matched pair; in must not
        // be null because decodeBytes reads in.length.
        return decodeBytes( 1, in );
    }

    static byte[] encodeBase64( byte[] in )
    {
        // Goes through the four-argument encodeRange, which turns progress reporting off.
        return encodeBase64Range( in, 0, in.length );
    }
    
    static String encodeBase64ToString( byte[] in )
    {
        // The encoded bytes become a String in the platform default charset.
        return toStringDefault( encodeBase64Range( in, 0, in.length ) );
    }
    
    static byte[] encodeBase64Range( byte[] in, int offset, int len )
    {
        return encodeRange( 1, in, offset, len );
    }
    
    static String decodeString( int mode, String str )
    {
        // The string becomes default-charset bytes, is decoded, and the result is read back in the
        // default charset; a decoding failure gives an empty string.
        return toStringDefault( decodeBytes( mode, getBytes( str ) ) );
    }
    
    static byte[] decodeBytes( int mode, byte[] in )
    {
        return decodeRange( mode, in, 0, in.length );
    }
    
    static byte[] decodeRange( int mode, byte[] in, int offset, int len )
    {
    	// A ProtocolException gives an empty array, the same as empty input.
    	TransferState state = new TransferState( null, new Object() );
    	// The input goes in through setBytes and the result comes back through getData, the
    	// reverse of the pair encodeRange uses.
    	state.setReportProgress( false );
    	state.setBytes( in, offset, len );
    	state.setMode( mode );
    	
    	try
    	{
    		state.decode();
    	}
    	catch ( ProtocolException e )
    	{
    		return EMPTY_BYTES;
    	}

    	return state.getData();
    }
    
    static String encodeString( int mode, String str )
    {
        return toStringDefault( encodeBytes( mode, getBytes( str ) ) );
    }
    
    static String encodeStringUnwrapped( int mode, String str )
    {
        // Removes every CRLF pair from the encoded text so it forms a single line; a lone CR or LF
        // is kept.
        return toStringDefault( encodeBytes( mode, getBytes( str ) ) ).replaceAll( "\r\n", "" );
    }
    
    static byte[] encodeBytes( int mode, byte[] in )
    {
        return encodeRange( mode, in, 0, in.length, false );
    }
    
    static byte[] encodeRange( int mode, byte[] in, int offset, int len )
    {
        return encodeRange( mode, in, offset, len, false );
    }
    
    /**
     * The only overload that takes reportProgress; all the others pass false.
     */
    static byte[] encodeRange( int mode, byte[] in, int offset, int len, boolean reportProgress )
    {
        // A ProtocolException gives an empty array, the same as empty input.
        TransferState state = new TransferState( null, new Object() );
        // The input goes in through setData and the output comes out through getBytes.
        state.setReportProgress( reportProgress );
        state.setData( in, offset, len );
        state.setMode( mode );
        
        try
        {
            state.encode();
        }
        catch ( ProtocolException e )
        {
            return EMPTY_BYTES;
        }

        return state.getBytes();
    }
    
    // the flag selects least-significant-byte-first order
    static int readInt( byte[] data, int index, int size, boolean littleEndian )
    {
        // Each byte is masked with 0xFF so it adds no sign bits. For bytes {0x01, 0x02} and size
        // 2, little-endian gives 0x0201 (513) and big-endian gives 0x0102 (258).
        int retVal = 0;
        
        if ( littleEndian )
        {
            for ( int i = 0; i < size; i++ )
            {
                retVal |= ((data[index++] & 0xFF) << (8 * i));
            }
        }
        else
        {
            while ( size-- > 0 )
            {
                retVal = (retVal << 8) | (data[index++] & 0xFF);
            }
        }
        
        return retVal;
    }
  
    static int readUnsignedInt( byte[] data, int index, int size )
    {
        // Big-endian; for size below 4 the result is never negative, and with size 4 it is the raw
        // 32-bit pattern.
        return readInt( data, index, size, false );
    }
  
    static long readLong( byte[] data, int index, int size )
    {
        // Big-endian, up to eight bytes; each byte is masked so the value is built without sign
        // extension.
        long retVal = 0;
        
        while ( size-- > 0 )
        {
            retVal = (retVal << 8) | (data[index++] & 0xFF);
        }
        
        return retVal;
    }
    
    static int parsePositiveInt( String text )
    throws ProtocolException
    {
    	// Zero is accepted. A negative or unparsable value raises ProtocolException 202.
    	int ret = 0;
    	// This message is kept only when the text parses to a negative number; a parse failure,
    	// including null text, replaces it with the exception's description.
    	String errMsg = "Invalid argument: could parse a positive integer value from \"" + text + "\".";
		
    	try
		{
			ret = Integer.parseInt( text );
			if ( ret >= 0 )
			{
				return ret;
			}
		}
		catch ( Exception e )
		{
			errMsg = "Error parsing positive integer: " + ProtocolException.describe( e );
		}
		
		throw new ProtocolException( 202, errMsg );
    }
    
    /**
     * Converts an integer to the fewest bytes needed, least significant byte first.
     */
    static byte[] intToMinBytes( int value )
    {
    	int count = 4;
    	// The mask starts at the top byte and moves down while that byte is zero, but count never
    	// drops below 1, so zero gives the single byte {0}.
    	int mask = 0xFF000000;
    	while ( count > 1 && (mask & value) == 0 )
    	{
    		count--;
    		// The unsigned shift matters because 0xFF000000 is negative; a signed shift would
    		// spread ones and test more than one byte at a time.
    		mask >>>= 8;
    	}
    	
        byte[] ret = new byte[count];
        
        // Example: 0x1234 stops at count 2 and gives {0x34, 0x12}; any negative value keeps all 4
        // bytes.
        for ( int i = 0; i < count; i++ )
        {
            ret[i] = (byte)value;
            value >>>= 8;
        }
        
        return ret;
    }
    
    /**
     * Converts an int to a big-endian byte array of minLength bytes, at most 4.
     */
    static byte[] intToBytes( int val, int minLength )
    {
        // Bytes above the requested length are dropped: val 0x1234 gives {0x00, 0x12, 0x34} for
        // minLength 3 and {0x34} for minLength 1.
        int len = Math.min( minLength, 4 );
        byte[] ret = new byte[len];
        for ( int i = 0; i < len; i++ )
        {
            ret[len - i - 1] = (byte)(val & 0xff);
            val = val >> 8;
        }
        return ret;
    }
    
    /**
     * Converts bytes to unsigned int value.
     * 
     * @param in Positive (big-endian) array of bytes.
     * @return value of bytes array as int value.
     */
    static int bytesToInt( byte[] in, int offset, int len )
    {
        int ret = 0;
        len = Math.min( len, 4 ); // only a length of 4 or less supported
        // Example: in {0xAB, 0xCD}, offset 0, len 4 is cut to 2 and gives 0xABCD.
        len = Math.min( len, in.length - offset ); // stay withing bound
  
        for ( int i = offset; i < offset + len; i++ )
        {
            ret = (ret << 8) | (in[i] & 0x000000ff);
        }
        
        return ret;
    }
    
    static String toHexByte( int val )
    throws ProtocolException
    {
    	try
    	{
	    	// Integer.toHexString gives lowercase unsigned hex, so it is uppercased first; a value
	    	// above 0xFF keeps its leading two digits, so 0x1A3 gives "1A".
	    	String ret = ByteUtil.intToHex( val ).toUpperCase();
	    	// pad to 2 digits (i.e. 0, 1, 2 become 00, 01, 02)
	    	if ( ret.length() > 2 )
	    	{
	    		ret = ret.substring( 0, 2 );
	    	}
	    	else if ( ret.length() < 2 )
	    	{
	    		ret = "0" + ret;
	    	}
	    	return ret;
    	}
    	catch ( Exception e )
    	{
    		throw new ProtocolException( 202, "Invalid argument." );
    	}
    }
    
    static String toHexString( byte[] buf )
    throws ProtocolException
    {
    	// Single-space separator, so {0x0A, 0xFF} gives "0A FF".
    	return toHexWithSeparator( buf, " " );
    }
    
    static String toHexWithSeparator( byte[] buf, String sep )
    throws ProtocolException
    {
        // A null or empty buffer gives an empty string.
        String ret = "";
        
        if ( buf != null )
        {
        	StringBuffer sb = new StringBuffer( "" );
        	for ( int i = 0; i < buf.length; i++ )
        	{
        		// Masking with 0xFF keeps every value passed to toHexByte within 0..255, so it is
        		// always exactly two digits.
        		sb.append( toHexByte( buf[i] & 0xFF ) );
        		// The separator goes only between bytes, never after the last one.
        		if ( i < buf.length - 1 )
        		{
        			sb.append( sep );
        		}
        	}
        	
        	ret = sb.toString();
        }
        return ret;
    }
    
    public static byte[] decodeCertificate( byte[] pem )
    {
    	return decodePem( pem, "CERTIFICATE" );
    }
    
    static byte[] encodeCertificate( byte[] pem )
    {
    	return encodePem( pem, "CERTIFICATE" );
    }
    
    static byte[] encodePem( byte[] data, String type )
    {
    	// Defaults to five dashes, 72-character lines and no header.
    	return encodePemWithDashes( data, type, 5 );
    }
    
    static byte[] encodePemWithDashes( byte[] data, String type, int numDashes )
    {
    	return encodePemWithHeader( data, type, numDashes, "" );
    }
    
    static byte[] encodePemWithHeader( byte[] data, String type, int numDashes, String header )
    {
    	return encodePemFull( data, type, numDashes, 72, header );
    }
    
    static byte[] encodePemFull( byte[] data, String type, int numDashes, int lineSize, String header )
    {
    	byte[] ret = EMPTY_BYTES;
    	// Null or empty data gives an empty array with no markers at all.
    	if ( data != null && data.length != 0 )
    	{
    		// A null header becomes empty, and a non-empty one gets a CRLF so the data starts on
    		// its own line.
    		if ( header == null )
    		{
    			header = "";
    		}
    		else if ( header.length() > 0 && ! header.endsWith( "\r\n" ) )
    		{
    			header += "\r\n";
    		}
    		
    		String dashes = "";
    		String spaces = "";
    		// Dashes and spaces together take five characters on each side: numDashes 3 gives "---
    		// BEGIN X  ---", and 5 or more gives no spaces.
    		for ( int i = 0; i < numDashes; i++ )
    		{
    			dashes += "-";
    		}
    		
    		for ( int i = numDashes; i < 5; i++ )
    		{
    			spaces += " ";
    		}
    		
    		byte[] begin = getLatin1Bytes( dashes + spaces + "BEGIN " + type.toUpperCase() + spaces + dashes + "\r\n" );
    		byte[] end = getLatin1Bytes( dashes + spaces + "END " + type.toUpperCase() + spaces + dashes + "\r\n" );
    		
			byte[] rawData = data;
			// Only data with a high-bit byte in its first 5000 bytes is encoded, with mode 1 and
			// the given line length; other data is taken as text already and embedded as it is.
			if ( containsNonAscii( data ) )
			{
				TransferState ts = new TransferState( null, new Object() );
				ts.setData( data, 0, data.length );
				ts.setMode( 1 );
				ts.setLineLength( lineSize );
				ts.encode();
				rawData = ts.getBytes();
			}
			
			// don't add newline if there already is one
			byte[] endBlock = ByteBuilder.endsWith( rawData, LINE_BREAK ) ? EMPTY_BYTES : LINE_BREAK;
	    	
	    	// put it all together
	    	ByteBuilder bb = new ByteBuilder();
	    	ret = bb.append( begin ).append( header ).append( rawData ).append( endBlock ).append( end ).toByteArray();
    	}
    	return ret;
    }
    
    static boolean containsNonAscii( byte[] data )
    {
    	// Only the first 5000 bytes are examined, so a high-bit byte after that is not seen.
    	int min = Math.min( 5000, data.length );
    	for ( int i = 0; i < min; i++ )
    	{
    		// Java bytes are signed, so values 0x80 to 0xFF read as negative.
    		if ( data[i] < 0 ) // test for high-bit bits
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    static byte[] decodePem( byte[] data, String type )
    {
    	byte[] ret = EMPTY_BYTES;
    	if ( data != null && data.length != 0 )
    	{    
    		// The patterns always have five dashes, so markers written with another dash count are
    		// not found.
    		byte[] pattBegin = getLatin1Bytes( "-----BEGIN " + type.toUpperCase() + "-----" );
    		byte[] pattEnd = getLatin1Bytes( "-----END " + type.toUpperCase() + "-----" );
    		ByteBuilder bb = new ByteBuilder();
    		bb.reset( data );
    		
    		// if it's not in the PEM format above, then it may be a file
    		int i = bb.indexOf( pattBegin );
    		if ( i == -1 )
    		{
    			// it's not in the raw form, so try to read the file
    			File f = new File( toStringDefault( data ) );
    			if ( f.exists() )
    			{
    				try
    				{
    					FileInputStream fis = new FileInputStream( f );
    					data = new byte[ (int)f.length() ];
    					int offset = 0;
    					while ( true )
    					{
    						// Reads until the buffer is full, when a read of length 0 returns 0,
    						// or until end of stream.
    						int numRead = fis.read( data, offset, data.length - offset );
    						if ( numRead <= 0 )
    						{
    							break;
    						}
    						offset += numRead;
    					}
    					fis.close();
    				}
    				catch ( IOException e )
    				{
    					return EMPTY_BYTES;
    				}
    				// data is replaced as well as bb, so the slicing below works on the file's
    				// contents.
    				bb.reset( data );
    			}
    			
				i = bb.indexOf( pattBegin );
    		}
    		int offset = 0;
			// With no BEGIN marker anywhere, the slice starts at byte 0.
			if ( i >= 0 )
			{
				offset = i + pattBegin.length;
			}
			else if ( i < 0 )
			{
				offset = 0;
			}
    		
    		i = bb.indexOf( pattEnd, offset );
    		// An END marker that is missing, or reported before offset (such as -1), makes the
    		// slice run to the end of data. Example: a 27-byte BEGIN pattern at 0 and END at 80
    		// give offset 27 and len 53.
    		int len = ( i < offset ? data.length : i ) - offset;
    		
    		ret = safeCopyRange( data, offset, len );

	    	// text without high-bit bytes is treated as Base-64 and decoded
    		if ( ! containsNonAscii( ret ) )
	    	{
	    		ret = decodeBase64( ret );
	    	}
    	}
    	return ret;
    }
    
    static boolean certificatesEqual( byte[] cert1, byte[] cert2 )
    {
        // Compares the forms after decodeCertificate, so a PEM text and its already-decoded bytes
        // can compare equal.
        return arraysEqual( decodeCertificate( cert1 ), decodeCertificate( cert2 ) );
    }
    
    static boolean arraysEqual( byte[] one, byte[] two )
    {
        // Two nulls are equal; exactly one null, or arrays of different lengths, are not.
        if ( one == null && two == null )
        {
            return true;
        }
        else if ( one == null || two == null || one.length != two.length )
        {
            return false;
        }
        
        for ( int i = 0; i < one.length; i++ )
        {
            if ( one[i] != two[i] )
            {
                return false;
            }
        }
        
        return true;
    }
    
    public static String join( String sep, String[] pieces )
    {
        // A null array turns into length 0, and joinRange then returns "" early.
        return joinRange( sep, pieces, 0, pieces != null ? pieces.length : 0 );
    }
    
    public static String joinRange( String sep, String[] pieces, int start, int len )
    {
        String ret = "";
        if ( pieces == null )
        {
            return ret;
        }
        // len is cut to the elements left after start: with 5 pieces, start 3 and len 10, it
        // becomes 2.
        len = Math.min( len, pieces.length - start );
        
        StringBuffer sb = new StringBuffer();
        for ( int i = start; i < start + len; i++ )
        {
            if ( i != start )
            {
                sb.append( sep );
            }
            // StringBuffer appends a null element as "null".
            sb.append( pieces[i] );
        }
        ret = sb.toString();
        return ret;
    }
    
    public static String[] split( String str, String delim, boolean trim, boolean allowEmpty )
    {
		String[] ret = new String[0];
		// A null or empty string gives an empty array; each character of delim is a delimiter by
		// itself.
		if ( str != null && str.length() != 0 )
		{
			char[] chars = str.toCharArray();
			char[] delims = delim.toCharArray();
			
			Vector vec = new Vector();
			int lastIndex = 0;
			outerloop:
			for ( int i = 0; i < chars.length; i++ )
			{
				for ( int j = 0; j < delims.length; j++ )
				{
					if ( chars[i] == delims[j] )
					{
						int start = lastIndex;
						int end = i;
						
						// Example: "a, ,b" split on "," with trim and without allowEmpty gives "a"
						// and "b", because the blank middle piece trims to nothing and is skipped.
						if ( trim )
						{
							// start cannot pass i and end cannot pass start, so a piece that is
							// all whitespace trims to empty instead of inverting.
							while ( start < i && Character.isWhitespace( chars[start] ) )
							{
								start++;
							}
							
							while ( start < end && Character.isWhitespace( chars[end - 1] ) )
							{
								end--;
							}
						}
						
						if ( start < end || allowEmpty )
						{
							vec.add( str.substring( start, end ) );
						}
						lastIndex = i + 1;
						// Once a delimiter matches, the other delimiter characters are not tested
						// for this position.
						continue outerloop;
					}
				}
			}
			// A trailing delimiter adds no empty last piece, because lastIndex then equals the
			// length.
			if ( lastIndex < str.length() )
			{
				vec.add( str.substring( lastIndex ) );
			}
			ret = (String[])vec.toArray( new String[0] );
		}
		return ret;
    }
    
    public static String[] split( String str, String delim, boolean trim )
    {
		return split( str, delim, trim, false );
    }
    
    public static String[] split( String str, String delim )
    {
		return split( str, delim, false );
    }
    
    public static int indexOf( Object[] arr, Object dest )
    {
    	int ret = -1;
    	for ( int i = 0; i < arr.length; i++ )
    	{
    		// dest.equals is called, so dest must be non-null while array entries may be null; the
    		// first match wins.
    		if ( dest.equals( arr[i] ) )
    		{
    			ret = i;
    			break;
    		}
    	}
    	return ret;
    }
    
    public static boolean contains( Object[] arr, Object dest )
    {
    	return indexOf( arr, dest ) >= 0;
    }
    
    static String newStringWithCharset( byte[] source, int offset, int len, String charset )
    {
        String ret = "";
        
        // A zero length gives "" without touching source.
        if ( len == 0 )
        {
            ret = "";
        }
        else
        {
	        if ( charset != null && charset.length() > 0 )
	        {
	            try
	            {
	                // A failure here, such as an unknown charset name, falls through to the
	                // Latin-1 decoding below.
	                return new String( source, offset, len, charset );
	            }
	            catch ( Exception e ) 
	            {}
	        }
	        
	        ret = latin1StringRange( source, offset, len );
        }
        
        return ret;                
    }
    
    static String bytesToString( byte[] buf, String charset )
    {
        return newStringWithCharset( buf, 0, buf.length, charset );
    }
    
    static String toStringDefault( byte[] array )
    {
	    // Uses the platform default charset, as does bytesToStringRange.
	    return new String( array );
    }

    static String bytesToStringRange( byte[] buf, int index, int len )
    {
       	return new String( buf, index, len );
    }
    
    static String latin1String( byte[] buf )
    {
    	try
    	{
    		// Latin-1 maps each byte to the character of the same value, so decoding never
    		// replaces bytes.
    		return new String( buf, "ISO-8859-1" );
    	}
    	catch ( UnsupportedEncodingException e )
    	{
    	    // won't reach this
    	}
    	return new String( buf );
    }
    
    static String latin1StringRange( byte[] buf, int offset, int len )
    {
    	try
    	{
    		return new String( buf, offset, len, "ISO-8859-1" );
    	}
    	catch ( UnsupportedEncodingException e )
    	{
    	    // won't reach this
    	}
    	return new String( buf, offset, len );
    }
    
    static String utf8StringTrimNull( byte[] buf )
    {
    	// Exactly one trailing zero byte is dropped: {0x41, 0, 0} gives "A" followed by one NUL
    	// character.
    	return (buf != null && buf.length > 0 && buf[buf.length - 1] == 0 )
    		? utf8StringRange( buf, 0, buf.length - 1) // trim null
    		: utf8StringRange( buf, 0, buf.length );
    }
    
    static String utf8StringRange( byte[] buf, int offset, int len )
    {
    	try
    	{
    		return new String( buf, offset, len, "UTF8" );
    	}
    	catch ( UnsupportedEncodingException e )
    	{
    	    // won't reach this
    	}
    	return new String( buf, offset, len );
    }
    
    
    static byte[] getBytesWithCharset( String str, String charset )
    throws ProtocolException
    {
		try
		{
			// A null or empty charset uses the platform default; any failure, including an unknown
			// charset, is wrapped in a ProtocolException.
			return ( charset == null || charset.length() == 0 )
				? getBytes( str )
				: str.getBytes( charset );
		}
		catch ( Exception e )
	    {
	        throw new ProtocolException( e );
	    }
    }
	
	static byte[] getBytes( String str )
	{
		return str.getBytes();
	}
    
    static byte[] getLatin1Bytes( String str )
    {
        try
        {
            // Characters above U+00FF have no Latin-1 byte, and String.getBytes writes the
            // charset's replacement byte for them.
            return str.getBytes( "ISO-8859-1" ); 
        }
        catch ( UnsupportedEncodingException e )
        {
            // shouldn't reach here
        }
        return getBytes( str );
    }
      
    static byte[] getUtf8Bytes( String str )
    {
        try
        {
            return str.getBytes( "UTF8" ); 
        }
        catch ( UnsupportedEncodingException e )
        {
            // shouldn't reach here
        }
        return getBytes( str );
    }
    
    static String intToHex( int val )
    {
        return Integer.toHexString( val );
    }
    
    static long parseHexInt( String str )
    {
        // Integer.parseInt with radix 16 accepts values only up to 7FFFFFFF, so "FFFFFFFF" throws
        // NumberFormatException; the int is then widened to long.
        return Integer.parseInt( str, 16 );
    }
    
    static long parseHexLong( String str )
    {
        return Long.parseLong( str, 16 );
    }
    
    public static char bufferCharAt( StringBuffer buffer, int index )
    {
        return buffer.charAt( index );
    }
    
    public static String bufferSubstring( StringBuffer buffer, int begin, int end )
    {
        return buffer.substring( begin, end );
    }
    
    public static String bufferSubstringFrom( StringBuffer buffer, int begin )
    {
        return buffer.substring( begin );
    }
    
    public static String substringFrom( String str, int begin )
    {
        return str.substring( begin );
    }
    
    public static String substringRange( String str, int begin, int end )
    {
        return str.substring( begin, end );
    }
    
    public static boolean equalsIgnoreCase( String one, String two )
    {
        return one.equalsIgnoreCase( two );
    }
	
	static String encodeLongToString( long val, int minLength, boolean urlSafe)
	{
		// convert value to bytes (without padding or compaction of length)
		byte[] byte_array = longToBytes( val, minLength );
		
		// The array has exactly minLength bytes, the low-order bytes of val in big-endian order.
		return toStringDefault( TransferState.hexEncode( byte_array, urlSafe ) );
	}
	
	public static long readLongBigEndian(byte[] data, int pos, int len) 
	{
		long result = 0;
		// Stops at the end of data instead of failing: data {1, 2, 3} with pos 1 and len 5 reads
		// two bytes and gives 0x0203.
		while (len > 0 && pos < data.length) 
		{
			result <<= 8;
			result |= (0xFF & data[pos]);
			pos++;
			len--;
		}
		return result;
	}

	public static long readLongReversed(byte[] data, int pos, int len) 
	{
		long result = 0;
		// Reads from pos + len - 1 down to pos, so the value is little-endian; if the whole window
		// does not fit in data, the loop never runs and the result is 0. Example: {0x01, 0x02}
		// with pos 0 and len 2 gives 0x0201.
		while (len > 0 && pos + len <= data.length) 
		{
			result <<= 8;
			len--;
			result |= (0xFF & data[pos + len]);
		}
		return result;
	}

	public static byte[] longToBytes(long value, int size) 
	{
		// Example: value 0x0102 with size 4 gives {0, 0, 1, 2}, and with size 1 gives {2}.
		byte[] result = new byte[size];
		writeLongBigEndian(value, result, 0, size);
		return result;
	}

	public static byte[] intToBigEndianBytes(int value) 
	{
		// The int is widened to long with sign extension, and the 4 bytes hold exactly its 32
		// bits.
		return longToBytes(value, 4);
	}

	public static void writeLongBigEndian(long value, byte[] result, int pos,
		int len) 
	{
		// Fills from the last byte backward, so the lowest byte lands at pos + len - 1.
		int end = pos + len - 1;
		while (end >= pos) 
		{
			result[end] = (byte) (value & 0xFF);
			end--;
			// The arithmetic shift fills any bytes past the eighth with 0xFF for a negative value
			// and with 0 otherwise.
			value >>= 8;
		}
	}

	public static void writeLongLittleEndian(long value, byte[] result,
			int pos, int len) 
	{
		// len becomes the end index, and the bytes are written lowest first starting at pos.
		len += pos;
		while (pos < len) 
		{
			result[pos] = (byte) (value & 0xFF);
			pos++;
			value >>= 8;
		}
	}
	
	public static String joinWith( String[] strings, String delim )
	{
		StringBuffer result = new StringBuffer();
		for ( int j = 0; j < strings.length; j++ )
		{
			// The delimiter goes only between elements, and a null element is written as "null" by
			// string concatenation.
			result.append( strings[j] + ( j < strings.length - 1 ? delim : "" ) );
		}
		return result.toString();
	}

}
