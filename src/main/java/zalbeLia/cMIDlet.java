/*
 * Starts the game canvas and its thread once, and provides helpers for little-endian integers, an
 * indexed resource file and sound playback. Resource reads follow a fixed order: loadIndex opens
 * the file and reads its offset table, readEntry reads entries one after another from the stream,
 * and closeResource ends the session. loadSounds follows this order for eleven entries of
 * /sound.bin.
 */
package zalbeLia;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	static SkateCanvas screen = null;
	
	static long magic = 21571319L;

	public void startApp()
	{
		try
		{
			System.gc();
			// The canvas is created only once, so a resume after pauseApp reuses the running
			// canvas and thread.
			if(screen == null)
			{
				screen = new SkateCanvas(this);
				Display.getDisplay(this).setCurrent(screen);
				Thread t = new Thread(screen);
				t.start();
			}
		}
		catch (Exception e) {}
	}

	public void pauseApp()
	{
		if(screen != null)
			screen.pauseGame();
	}

	public void destroyApp(boolean a)
	{
		screen.releaseImages();
	}
	
	static int readInt(byte[] array, int offset, int length)
	{
		int ret = 0;
		for (int i=length-1;i>=0;i--)
		{
			ret = ret << 8;
			ret += array[i+offset];
			// Adding 256 undoes Java's sign extension of bytes, so {0x34, 0x12} yields 0x1234.
			if(array[i+offset] < 0)
				ret += 256;
		}
		return ret;
	}

	static InputStream rs = null;
	static byte[] intBuf = new byte[4];
	static byte[] offsets = new byte[80];

	static void loadIndex(String path)
	{
		try
		{
			rs = path.getClass().getResourceAsStream(path);
			rs.read(intBuf);
			int count = readInt(intBuf, 0, 4);
			// The table holds count four-byte offsets; entry i spans from offset i to offset i+1.
			rs.read(offsets, 0, count*4);
		}
		catch(Exception e) {}
	}

	static void closeResource()
	{
		try
		{
			rs.close();
			rs = null;
		}
		catch(Exception e) {}
	}

	static byte[] readEntry(int index, byte[] data, int offset)
	{
		try
		{
			int p1 = readInt(offsets, (index+1)*4, 4);
			int p2 = readInt(offsets, index*4, 4);
	
			if(data == null)
				data = new byte[p1-p2];
	
			// No seek is done, so entries must be read in index order; a short read or any
			// exception returns null.
			if(rs.read(data, offset, p1-p2) == p1-p2)
				return data;
		}
		catch(Exception e){}
		
		return null;
	}

	static Sound[] sounds = null;
	static int soundCount;
	static int currentSound = -1;
	
	static void loadSounds()
	{
		try
		{
			soundCount = 11;
			sounds = new Sound[soundCount];
	
			loadIndex("/sound.bin");
	
			byte[] wavBuf;
			for(int i = 0; i < soundCount; i++)
			{
				wavBuf = readEntry(i, null, 0);
				sounds[i] = new Sound(wavBuf, 1);
									
				sounds[i].setGain(128);
			}
			
			closeResource();
	
			currentSound = -1;
		}
		catch (Exception e) {}
	}
	
	static long lastPlayTime;
	
	static void playSound(int index)
	{
		if(SkateCanvas.soundOn == 8) return;
		if(sounds == null) return;
		if(index == -1 || index >= soundCount) return;
		// Ignores requests that come within 100 ms of the last started sound, as measured by
		// SkateCanvas.now.
		if(SkateCanvas.now - lastPlayTime < 100L) return;
		
		// Only one sound plays at a time, so the previous one is stopped first.
		if(currentSound >= 0)
		{
			if(sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
				sounds[currentSound].stop();
			}
			currentSound = -1;
		}

		try
		{
			sounds[index].play(1);
			lastPlayTime = SkateCanvas.now;
			currentSound = index;
		}
		catch (Exception e) {}
	}

	static void stopSound()
	{
		if(sounds == null) return;
		
		try
		{
			if(currentSound >= 0)
			{
				sounds[currentSound].stop();
				currentSound = -1;
			}
		}
		catch(Exception e) {}
	}
}
