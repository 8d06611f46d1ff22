import javax.microedition.lcdui.Image;

public final class ImageSlots
{
	Image[] images;
	
	byte slotCount;
	
	byte colorCode;
	
	byte styleCode;
	
	boolean visible;
	
	boolean enabled;
	
	boolean dirty;
	
	byte[] usageCounts;
	
	byte[] lastUsed;
	
	byte[] priority;
	
	byte lockState;
	
	boolean active;
	
	byte frame;
	
	boolean finished;
	
	byte counter;
	
	byte tick;
	
	boolean animate;
	
	boolean faceRight;
	
	byte moving;
	
	byte phase;
	
	
	/**
	 * Every slot starts empty, with zero x and y offsets and frame delays; slotCount is
	 * stored as a byte, so values over 127 wrap.
	 */
	ImageSlots(int maxSlots)
	{
		images = null;
		slotCount = 0;
		colorCode = 0;
		styleCode = 0;
		visible= true;
		enabled = true;
		dirty = true;
		usageCounts = null;
		lastUsed = null;
		priority= null;
		lockState= 0;
		active = false;
		frame = 0;
		finished = false;
		counter = 0;
		tick = 0;
		animate = false;
		faceRight = false;
		moving = 0;
		phase = 0;
		
		images = new Image[maxSlots];
		
		usageCounts = new byte[maxSlots];
		
		lastUsed = new byte[maxSlots];
		
		priority = new byte[maxSlots];
		
		for (int slot = 0; slot < maxSlots; slot++)
		{
			images[slot] = null;
			usageCounts[slot] = 0;
			lastUsed[slot] = 0;
			priority[slot] = 0;
		}
		
		slotCount = (byte)maxSlots;
	}
}
