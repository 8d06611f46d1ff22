/**
 * Reads little-endian values at absolute offsets from a wrapped byte array, with the caller
 * passing every offset. For bytes 01 02 at offset 0, readShort gives 0x0201 = 513. readLong joins
 * two readInt results, low word first, and readString trims its result.
 */
public final class ByteReader
{
	public byte[] bytes;
	
	
	public ByteReader(byte[] sourceBytes)
	{
		bytes = sourceBytes;
	}
	
	
	public final byte readByte(int offset)
	{
		return bytes[offset];
	}
	
	
	public final short readShort(int offset)
	{
		return (short)((bytes[offset] & 0xFF) << 0 | (bytes[++offset] & 0xFF) << 8);
	}
	
	
	public final int readInt(int offset)
	{
		return (bytes[offset] & 0xFF) << 0 | (bytes[++offset] & 0xFF) << 8 | (bytes[++offset] & 0xFF) << 16 | (bytes[++offset] & 0xFF) << 24;
	}
	
	
	public final long readLong(int offset)
	{
		return readInt(offset) & 0xFFFFFFFFL | (readInt(offset + 4) & 0xFFFFFFFFL) << 32;
	}
	
	
	public final String readString(int offset, int length)
	{
		String string = null;
		
		try
		{
			string = new String(bytes, offset, length);
		}
		catch (IndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
		
		return string.trim();
	}   
}
