/*
 * Holds per-slot sprite animation data: arrays of images, x and y offsets and frame delays, all
 * sized by the constructor argument, plus byte counters and flags for frame, timing and facing
 * state. The constructor is the only code shown using these fields; it sets each flag and counter,
 * then allocates the arrays and clears every slot.
 */
import javax.microedition.lcdui.Image;

public final class ImageSlots
{
	Image[] images;
	
	byte slotCount;
	
	byte currentFrame;
	
	byte baseFrame;
	
	boolean visible;
	
	boolean enabled;
	
	boolean looping;
	
	byte[] xOffsets;
	
	byte[] yOffsets;
	
	byte[] frameDelays;
	
	byte heldTicks;
	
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
		currentFrame = 0;
		baseFrame = 0;
		// visible, enabled and looping start true; every other flag starts false.
		visible= true;
		enabled = true;
		looping = true;
		xOffsets = null;
		yOffsets = null;
		frameDelays= null;
		heldTicks= 0;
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
		
		xOffsets = new byte[maxSlots];
		
		yOffsets = new byte[maxSlots];
		
		frameDelays = new byte[maxSlots];
		
		for (int slot = 0; slot < maxSlots; slot++)
		{
			images[slot] = null;
			xOffsets[slot] = 0;
			yOffsets[slot] = 0;
			frameDelays[slot] = 0;
		}
		
		slotCount = (byte)maxSlots;
	}
}
