/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * The tone hardware is a device: this plain stand-in keeps the tone data and whether it plays,
 * and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	private final byte[] data;
	private final int format;
	private boolean playing;

	public Sound(byte[] data, int format)
	{
		this.data = data;
		this.format = format;
	}

	public void play(int loop)
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
