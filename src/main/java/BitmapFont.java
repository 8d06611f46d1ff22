/*
 * Draws text from a font image whose glyphs sit in one row of fixed-size cells, and recolours that
 * image by rewriting palette bytes in the loaded PNG data and decoding a new Image for each
 * colour. The constructor loads the bytes and selects black. setGraphics must be called before
 * drawText. drawText wraps the text into the shared lines vector, measures each line to place it
 * for alignment, and draws every glyph through a clip rectangle one cell wide. Every field except
 * the two colour indexes is static, so all instances share the current image, the colour cache and
 * the wrap cache.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	/**
	 * Output of wrapText, read by index in drawText; it is cleared and rebuilt only when the text
	 * or the width changes.
	 */
	private static Vector lines;
	private static Graphics graphics;
	
	/**
	 * Glyph n is taken from x = n * cellWidth in the top row of the sheet, in a cell of this width
	 * and height.
	 */
	private static byte cellWidth;
	private static byte cellHeight;
	
	/**
	 * Raw PNG bytes, patched in place by setColor before each decode; imageDataLength bounds what
	 * is decoded.
	 */
	private static byte[] imageData;
	private static int imageDataLength;
	
	private static Image currentImage;
	
	/**
	 * Cache key for wrapText: a call with the same text and width returns lastLineCount and leaves
	 * lines untouched.
	 */
	private static String lastText;
	private static int lastLineCount;
	private static int lastWidth;
	
	/**
	 * Up to ten decoded images, each matched to the RGB triple stored at the same index in
	 * imageColors; imageCount is the number of filled slots.
	 */
	private static Image[] images;
	private static byte[][] imageColors;
	private static int imageCount;
	/**
	 * Index of the first palette byte in imageData; 0 means it has not been located yet.
	 */
	private static int paletteOffset;
	
	/**
	 * Set to 0 for black, 1 for white or 2 for red; any other RGB leaves the previous value.
	 */
	public byte colorIndex = -1;
	
	/**
	 * Lets setColor return at once when the same colour index is requested again.
	 */
	public byte lastColorIndex = -1;
	
	
	public BitmapFont(String imagePath, byte width, byte height, byte charCount)
	{
		// The constructor replaces the shared static state, so a new instance discards every image
		// cached before it.
		lines = new Vector();
		
		cellWidth = width;
		cellHeight = height;
		
		images = new Image[10];
		
		imageColors = new byte[10][3];
		imageCount = 0;
		
		paletteOffset = 0;
		
		loadImageData(imagePath);
		
		// An empty lastText makes the first wrapText call compare against "".
		lastText = new String();
		
		// Decoding black first sets currentImage before any draw.
		setColor(0x00, 0x00, 0x00);
	}
	
	
	public static void setGraphics(Graphics g)
	{
		graphics = g;
	}
	
	
	public final void setColor(int red, int green, int blue)
	{
		if (red == 0 && green == 0 && blue == 0)
		    colorIndex = 0;
		else if (red == 255 && green == 255 && blue == 255)
		    colorIndex = 1;
		else if (red == 255 && green == 0 && blue == 0)
		    colorIndex = 2;
	    
	    // The test uses the colour index rather than the RGB values, so a repeated request for the
	    // same supported colour costs nothing.
	    if (lastColorIndex == colorIndex)
		    return;
		
		lastColorIndex = colorIndex;
		
		// Once all ten slots are filled, no new image is decoded, and the first cached image is
		// used for any colour.
		if (imageCount == 10)
		{
			currentImage = null;
			currentImage = images[0];
			return;
		}
		
		// Linear search of the cache; the RGB values are compared after casting to byte, matching
		// how they were stored.
		for (int i = 0; i < imageCount; i++)
		{
			if (imageColors[i][0] == (byte)red && imageColors[i][1] == (byte)green && imageColors[i][2] == (byte)blue)
			{
				currentImage = null;
				currentImage = images[i];
				return;
			}
		}
		
		// Locate the PNG "PLTE" chunk data once
		if (paletteOffset == 0)
		{
			int i = 0;
			
			// Only the first 100 bytes are searched; the palette data starts right after the four
			// bytes of the chunk type.
			for (i = 0; i < 100; i++)
			{
				if (imageData[i] == 0x50 && imageData[i + 1] == 0x4C && imageData[i + 2] == 0x54 && imageData[i + 3] == 0x45)
				{
					paletteOffset = i + 4;
					break;
				}
			}
		}
		
		// Only the first palette entry is rewritten, and i ends just past it.
		int i = paletteOffset;
		
		imageData[i++] = (byte)red;
		imageData[i++] = (byte)green;
		imageData[i++] = (byte)blue;
		
		// Precomputed palette chunk CRC for each supported colour
		if (red == 0 && green == 0 && blue == 0)
		{
			imageData[i + 3] = 0x36;
			imageData[i + 4] = (byte)0xFD;
			imageData[i + 5] = 0x62;
			imageData[i + 6] = (byte)0xAF;
		}
		else if (red == 255 && green == 255 && blue == 255)
		{
			imageData[i + 3] = (byte)0xC6;
			imageData[i + 4] = 0x58;
			imageData[i + 5] = 0x08;
			imageData[i + 6] = 0x1E;
		}
		else if (red == 255 && green == 0 && blue == 0)
		{
			imageData[i + 3] = (byte)0xD2;
			imageData[i + 4] = 0x39;
			imageData[i + 5] = (byte)0xC9;
			imageData[i + 6] = 0x63;
		}
		
		try
		{
			images[imageCount] = null;
			// Decoding uses the whole patched buffer; if it fails, the slot is not counted and
			// currentImage keeps its previous image.
			images[imageCount] = Image.createImage(imageData, 0, imageDataLength);
			
			imageColors[imageCount][0] = (byte)red;
			imageColors[imageCount][1] = (byte)green;
			imageColors[imageCount][2] = (byte)blue;
			
			currentImage = null;
			currentImage = images[imageCount];
			
			imageCount++;
		}
		catch (Exception exception)
		{
		}
	}
	
	
	private static void loadImageData(String resourceName)
	{
		try
		{
			// The file is read in 1024-byte chunks; imageDataLength holds the whole count read,
			// which bounds what is decoded.
			imageData = ResourceLoader.loadResource(resourceName, 1024);
			imageDataLength = imageData.length;
		}
		catch (Exception exception)
		{
			// On failure imageData stays null.
			System.out.println(new StringBuffer().append("loadImageByteData error = ").append(exception).toString());
		}
	}
	
	
	/**
	 * Splits text into the shared lines vector and returns the line count; identical text at the
	 * same width reuses the previous split.
	 */
	private int wrapText(String text, int width)
	{
		int startIndex = 0;
		int lastValidBreakIndex = 0;
		
		if (text.compareTo(lastText) == 0 && width == lastWidth)
			return lastLineCount;
		
		// Empty text returns 0 without clearing lines or updating the cache.
		if (text.compareTo("") == 0)
			return 0;
		
		lastText = text;
		lastWidth = width;
		
		lines.removeAllElements();
		
		// Runs one step past the end so the tail is flushed; an over-wide tail is split once at
		// the last space seen in it.
		for (int i = 0; i <= text.length(); i++)
		{
			if (i == text.length())
			{
				int textWidth = measureWidth(text.substring(startIndex));
				
				if (textWidth > width && lastValidBreakIndex > startIndex)
				{
					lines.addElement(text.substring(startIndex, lastValidBreakIndex));
					lines.addElement(text.substring(lastValidBreakIndex + 1));
				}
				else
				{
					lines.addElement(text.substring(startIndex));
				}
				
				continue;
			}
			
			// '|' forces a line break
			if (text.charAt(i) == '|')
			{
				// A '|' right after another '|', or at the start of the text, adds an empty line,
				// so "a||b" yields "a", "", "b".
				if (startIndex == i)
					lines.addElement("");
				else
					lines.addElement(text.substring(startIndex, i));
				
				startIndex = i + 1;
				
				continue;
			}
			
			if (text.charAt(i) == ' ')
			{
				// When a space lands past the width, the loop restarts from the last fitting space
				// and emits everything before it; a word wider than the width alone ends its line here.
				if (measureWidth(text.substring(startIndex, i)) > width)
				{
					// Example with width 12: in "ab cd ef", "ab" measures 11 and is recorded as a
					// break; at the next space "ab cd" measures 27, so "ab" is emitted and
					// scanning resumes at "cd"; at the end "cd ef" is too wide and splits at its
					// space, giving three lines.
					if (lastValidBreakIndex > startIndex)
						i = lastValidBreakIndex;
					lines.addElement(text.substring(startIndex, i));
					// The next line starts after the space, so it never begins with the space it
					// broke on.
					startIndex = i + 1;
				}
				else
				{
					// A space becomes a break point only while the text before it still fits.
					lastValidBreakIndex = i;
				}
				
				continue;
			}
		}
		
		lastLineCount = lines.size();
		
		return lines.size();
	}
	
	
	/**
	 * Sums glyph advances and adds one pixel between each pair of adjacent non-space glyphs, for
	 * example "Hi." = 5 + (1+1) + (1+1) = 9; a space adds 5 and no gap, and a lone glyph adds no
	 * gap.
	 */
	public final int measureWidth(String word)
	{
		int width = 0;
		
		boolean previousWasNonSpace = false;
		
		int length = word.length();
		
		char[] chars = new char[length];
		
		if (length == 0)
			return 0;
		
		word.getChars(0, length, chars, 0);
		
		for (int i = 0; i < length; i++)
		{
			if (chars[i] == ' ')
			{
				width += glyphAdvance(chars[i]);
				previousWasNonSpace = false;
			}
			else
			{
				width += (previousWasNonSpace ? 1 : 0) + glyphAdvance(chars[i]);
				previousWasNonSpace = true;
			}
		}
		
		return width;
	}
	
	
	/**
	 * Glyph i is placed at the width of the glyphs before it, built by the same rule as
	 * measureWidth, so "Hi" puts 'H' at x and 'i' at x + 6.
	 */
	private void drawLine(String line, int x, int y)
	{
		int width = 0;
		
		boolean previousWasNonSpace = false;
		
		int length = line.length();
		
		char[] chars = new char[length];
		
		line.getChars(0, length, chars, 0);
		
		for (int i = 0; i < length; i++)
		{
			if (chars[i] == ' ')
			{
				if (i != 0)
					width += glyphAdvance(chars[i - 1]);
				
				previousWasNonSpace = false;
			}
			else
			{
				if (i != 0)
					width += (previousWasNonSpace ? 1 : 0) + glyphAdvance(chars[i - 1]);
				
				previousWasNonSpace = true;
			}
			
			// The source x selects the cell for the character's sheet index, always from row 0.
			drawGlyph(x + width, y, glyphIndex(chars[i]) * cellWidth, 0, cellWidth, cellHeight);
		}
	}
	
	
	/**
	 * Clips to one cell, draws the whole sheet shifted so that only the wanted cell falls inside
	 * the clip, then restores the caller's clip; an anchor of 0 is treated by MIDP as top-left.
	 */
	private static void drawGlyph(int x, int y, int srcX, int srcY, int srcW, int srcH)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		
		graphics.setClip(x, y, srcW, srcH);
		graphics.drawImage(currentImage, x - srcX, y - srcY, 0);
		graphics.setClip(clipX, clipY, clipW, clipH);
	}
	
	
	public final int drawText(String text, int x, int y, int width, int lineHeight, int align)
	{
		int startX = 0;
		
		int lineCount = wrapText(text, width);
		
		for (int i = 0; i < lineCount; i++)
		{
			String line = (String)lines.elementAt(i);
			
			int lineWidth = measureWidth(line);
			
			// 17 centres the line on x (a line of width 21 at x = 60 starts at 50), 18 ends the
			// line at x, and any other value starts it at x.
			if (align == 17)
				startX = x - lineWidth / 2;
			else if (align == 18)
				startX = x - lineWidth;
			else
				startX = x;
			
			drawLine(line, startX, y + i * lineHeight);
		}
		
		// Returning the line count lets the caller move down by count * lineHeight.
		return lineCount;
	}
	
	
	/**
	 * Maps a character to its cell in the sheet: 'A' to 'Z' from 32, 'a' to 'z' from 64, '0' to
	 * '9' from 15, punctuation at fixed indexes, and a space at 99; any unmapped character, such
	 * as a backslash, gets 0, the same cell as '!'.
	 */
	private static int glyphIndex(char c)
	{
		int index = 0;
		
		if (c >= 'A' && c <= 'Z')
		{
			index = 32 + (c - 'A');
		}
		else if (c >= 'a' && c <= 'z')
		{
			index = 64 + (c - 'a');
		}
		else if (c >= '0' && c <= '9')
		{
			index = 15 + (c - '0');
		}
		else if (c == '!')
		{
			index= 0;
		}
		else if (c == '\"')
		{
			index= 1;
		}
		else if (c == '#')
		{
			index= 2;
		}
		else if (c == '$')
		{
			index= 3;
		}
		else if (c == '%')
		{
			index= 4;
		}
		else if (c == '&')
		{
			index= 5;
		}
		else if (c == '\'')
		{
			index= 6;
		}
		else if (c == '(')
		{
			index= 7;
		}
		else if (c == ')')
		{
			index= 8;
		}
		else if (c == '*')
		{
			index= 9;
		}
		else if (c == '+')
		{
			index= 10;
		}
		else if (c == ',')
		{
			index= 11;
		}
		else if (c == '-')
		{
			index= 12;
		}
		else if (c == '.')
		{
			index= 13;
		}
		else if (c == '/')
		{
			index= 14;
		}
		else if (c == ':')
		{
			index= 25;
		}
		else if (c == ';')
		{
			index= 26;
		}
		else if (c == '<')
		{
			index= 27;
		}
		else if (c == '=')
		{
			index= 28;
		}
		else if (c == '>')
		{
			index= 29;
		}
		else if (c == '?')
		{
			index= 30;
		}
		else if (c == '@')
		{
			index= 31;
		}
		else if (c == '[')
		{
			index= 58;
		}
		else if (c == ']')
		{
			index= 60;
		}
		else if (c == '^')
		{
			index= 61;
		}
		else if (c == '_')
		{
			index= 62;
		}
		else if (c=='`')
		{
			index= 63;
		}
		else if (c == '{')
		{
			index= 90;
		}
		else if (c == '|')
		{
			index= 91;
		}
		else if (c == '}')
		{
			index= 92;
		}
		else if (c == '~')
		{
			index= 93;
		}
		else if (c == ' ')
		{
			index= 99;
		}
		
		return index;
	}
	
	/**
	 * Advance in pixels, not counting the one-pixel gap; the narrow glyphs listed below are
	 * shorter, and every other character, including the space, advances 5.
	 */
	private static int glyphAdvance(char c)
	{
		int advance = 0;
		
		switch (c)
		{
			case ',':
				advance = 2;
				break;
			case '.':
				advance = 1;
				break;
			case 'I':
				advance = 3;
				break;
			case 'J':
				advance = 4;
				break;
			case 'f':
				advance = 4;
				break;
			case 'i':
				advance = 1;
				break;
			case 'j':
				advance = 3;
				break;
			case 'k':
				advance = 4;
				break;
			case 'l':
				advance = 3;
				break;
			case 't':
				advance = 3;
				break;
				
			default:
				advance = 5;
				break;
		}
		
		return advance;
	}
}
