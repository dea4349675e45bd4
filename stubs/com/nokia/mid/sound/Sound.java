/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, the phone's sound device. It keeps
 * its playing or stopped state and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int SOUND_PLAYING = 0;

	private boolean playing;

	public Sound(byte[] data, int type)
	{
	}

	public void setGain(int gain)
	{
	}

	public int getState()
	{
		return playing ? SOUND_PLAYING : SOUND_PLAYING + 1;
	}

	/**
	 * loop is ignored: unlike the phone, playing never ends by itself.
	 */
	public void play(int loop)
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
