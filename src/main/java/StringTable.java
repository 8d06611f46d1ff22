/*
 * Loads a binary table once and decodes single entries on demand as modified UTF-8 strings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class StringTable
{
	private byte[] data;
	
	public StringTable(String path, int bufferSize)
	{
		data = ResourceLoader.loadResource(path, bufferSize);
	}
	
	public final String getString(int index)
	{
		// Offsets start at byte 2, two bytes each, little-endian; entry n runs from offset n to
		// offset n+1, so index 1 reads bytes 4 and 5 as its start and bytes 6 and 7 as its end.
		int entryOffset = 2 + index * 2;
		int stringStartOffset = (data[entryOffset] & 0xFF) | ((data[entryOffset + 1] & 0xFF) << 8);
		int stringEndOffset = (data[entryOffset + 2] & 0xFF) | ((data[entryOffset + 3] & 0xFF) << 8);
		
		String result = null;
		
		try
		{
			int bytesToCopy = stringEndOffset - stringStartOffset;
    		// readUTF expects a big-endian two-byte length before the bytes, so the copy gets that
    		// prefix.
    		byte[] lengthPrefixedString = new byte[bytesToCopy + 2];
    		lengthPrefixedString[0] = (byte)((bytesToCopy >> 8) & 0xFF);
    		lengthPrefixedString[1] = (byte)(bytesToCopy & 0xFF);
    		System.arraycopy(data, stringStartOffset, lengthPrefixedString, 2, bytesToCopy);
    		
    		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(lengthPrefixedString, 0, lengthPrefixedString.length);
    		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
    		result = dataInputStream.readUTF();
    		byteArrayInputStream.close();
    		dataInputStream.close();
		}
		catch (Exception exception)
		{
			// On any failure the error is printed and null is returned.
			System.out.println(exception);
		}
		
		return result;
	}
}
