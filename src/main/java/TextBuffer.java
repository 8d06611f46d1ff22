/**
 * Builds a StringBuffer from the text and reads its length, keeping neither.
 */
public final class TextBuffer
{
	public TextBuffer(String valueString, int capacity, int initOffset)
	{
		StringBuffer stringBuffer = new StringBuffer(valueString);
		
		int length = valueString.length();
	}
}
