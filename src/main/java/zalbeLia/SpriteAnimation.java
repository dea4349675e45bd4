/*
 * Decodes run-length-encoded sprite frames and draws them as ARGB 4444 pixels through
 * SkateCanvas.directGraphics. loadBank must fill a colour bank before a sprite using that bank is
 * constructed or drawn. For modes 0x10 and 0x11 the constructor decodes every frame up front.
 * Other modes decode the current frame on draw into a static buffer shared by all instances, and
 * reuse it while the mode and frame index match the last decode.
 */
package zalbeLia;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class SpriteAnimation
{
	int mode;
	int frameCount;
	int frameIndex;
	int width, height;
	int x, y;
	byte[] data;
	int[] frameOffsets;
	short[][] parts;

	static int cachedFrame = -1;
	static int cachedMode = -1;
	static short[][][] banks = new short[3][32][];
	static short[] frameBuffer = new short[6688];
	static short[] baseBuffer = new short[6688];
	short[][] pixelFrames = null;
	
	public SpriteAnimation(int type, int bank, byte[] rawData)
	{
		mode = type;
		frameCount = cMIDlet.readInt(rawData, 4, 2);
		width = cMIDlet.readInt(rawData, 0, 2);
		// The header holds width, the total height of the stacked frames and the frame count; for
		// example, height 96 with 4 frames gives 24 rows per frame.
		height = cMIDlet.readInt(rawData, 2, 2) / frameCount;
		
		data = rawData;
		frameOffsets = new int[frameCount];
		
		// The bank's array is shared by reference, so slots that loadBank fills later are seen
		// here.
		parts = banks[bank];
		
		int filled = 0;
		int offset = 8;
		int pixelCount = width * height;
		
		if(mode == 0x10 || mode == 0x11)
		{
			pixelFrames = new short[frameCount][pixelCount];
		}
		
		// each segment byte: top 3 bits run length, low 5 bits colour index in the bank
		for(int i = 0; i < frameCount; i++)
		{
			frameOffsets[i] = offset;
			filled = 0;
			while(filled < pixelCount)
			{
				byte segment = data[offset];
				// For example, byte 0x63 gives a run of 3 pixels of colour slot 3; the mask keeps
				// the result in 0..7 even though the byte is signed.
				int runLength = (segment & 0xE0) >> 5;
				
				// A zero-length run ends the frame early. It is consumed, so the next frame starts
				// at the byte after it.
				if(runLength == 0)
				{
					offset++;
					break;
				}
				
				if(pixelFrames != null)
				{
					short[] tile = parts[segment & 0x1F];
					// Slots with a null tile are skipped, which leaves those pixels at zero in the
					// new array.
					if(tile != null)
						System.arraycopy(tile, 0, pixelFrames[i], filled, runLength);
				}
				
				filled += runLength;
				offset++;
			}
		}
	}
	
	public void draw(Graphics g)
	{
		if(frameIndex < 0)
			return;
		
		try
		{
			if(pixelFrames != null)
			{
				SkateCanvas.directGraphics.drawPixels(pixelFrames[frameIndex], true, 0, width, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				return;
			}
			
			if(cachedMode != mode || cachedFrame != frameIndex)
			{
				cachedMode = mode;
				cachedFrame = frameIndex;
				
				// Resetting from baseBuffer stops pixels under null-tile segments, or past an
				// early end, from keeping the previous frame's colours.
				System.arraycopy(baseBuffer, 0, frameBuffer, 0, frameBuffer.length);
				
				int pixelsDrawn = 0;
				int pixelCount = width * height;
				int runLength;
				int offset = frameOffsets[frameIndex];
				byte segment;
				short[] tile;
				
				while(pixelsDrawn < pixelCount)
				{
					segment = data[offset++];
					tile = parts[segment & 0x1F];
					runLength = (segment & 0xE0) >> 5;
					if(runLength == 0)
						break;
					
					if(tile != null)
					{
						if(runLength == 1)
							frameBuffer[pixelsDrawn] = tile[0];
						else
							System.arraycopy(tile, 0, frameBuffer, pixelsDrawn, runLength);
					}
					
					pixelsDrawn += runLength;
				}
			}
			
			SkateCanvas.directGraphics.drawPixels(frameBuffer, true, 0, width, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}
	
	public void setPosition(int posX, int posY)
	{
		x = posX;
		y = posY;
	}
	
	public void setFrame(int frameNum)
	{
		frameIndex = frameNum;
		// Only overflow wraps, so frame 4 of 4 becomes 0; a negative index is kept and makes draw
		// do nothing.
		if(frameIndex >= frameCount)
			frameIndex = 0;
	}
	
	public void nextFrame()
	{
		setFrame(frameIndex+1);
	}
	
	static void loadBank(String charSet, int bank)
	{
		try
		{
			byte[] colorMap = new byte[64];
			// Reads from the stream that cMIDlet.loadIndex left open, at its current position.
			cMIDlet.readEntry(13 + bank, colorMap, 0);
			
			int i, j;
			short color;
			short[] part;
			for(i = 0; i < 32; i++)
			{
				// Each slot's colour is a little-endian byte pair; a zero colour leaves the slot
				// null, so runs that use it are skipped during decoding.
				color = (short)(colorMap[i*2+1] << 8 | colorMap[i*2] & 0xFF);
				if(color != 0)
				{
					// 88 entries cover any run, since a run is at most 7 pixels.
					part = new short[88];
					for(j = 0; j < 88; j++)
						part[j] = color;
					
					banks[bank][i] = part;
				}
			}
			
			colorMap = null;
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}
}
