/*
 * Holds six short tone sounds, loaded once by loadSounds, and at most one current music Player.
 * Each music method stops the last tone and the music, builds a new MIDI player from a resource,
 * sets its loop count and starts it. A single listener instance closes each player when it stops
 * or ends. enabled gates every play method. loadSounds must run first, because it sets the midlet
 * and listener that loadMusic uses and fills the sound fields.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class SoundPlayer implements PlayerListener
{
	private static boolean enabled = true;
	private static Sound pickupSound,
		damageSound, enemyDamageSound,
		enemyDieSound, bonusSound, openSound;
	private static Player musicPlayer = null;
	private static Sound currentSound = null;
	private static SoundPlayer listener;
	private static MIDlet midlet;
	
	/**
	 * One read fills the shared soundData buffer, and the byte count it returns sizes the copy
	 * handed to Sound in tone format.
	 */
	public static Sound loadSound(MIDlet midlet, String name, byte[] soundData) throws Exception
	{
		DataInputStream soundIn = new DataInputStream(midlet.getClass().getResourceAsStream(name));
		
		byte[] soundBuf = new byte[soundIn.read(soundData)];
		System.arraycopy(soundData, 0, soundBuf, 0, soundBuf.length);
		Sound sound = new Sound(soundBuf, Sound.FORMAT_TONE);
		soundIn.close();
		
		return sound;
	}
	
	public static Player loadMusic(String name) throws Exception
	{
		Player player = Manager.createPlayer(midlet.getClass().getResourceAsStream(name), "audio/midi");
		player.addPlayerListener(listener);
    return player;
	}
	
	public static void loadSounds(MIDlet midlet)
	{	
		SoundPlayer.midlet = midlet;
		listener = new SoundPlayer();
		
		try
		{
			// One 1000-byte buffer serves every file, since loadSound copies the bytes out before
			// the next load.
			byte[] soundData = new byte[1000];
			enemyDamageSound = loadSound(midlet, "/enemydamage.ott", soundData);
			enemyDieSound = loadSound(midlet, "/enemydie.ott", soundData);
			damageSound = loadSound(midlet, "/damage.ott", soundData);
			pickupSound = loadSound(midlet, "/pickitem.ott", soundData);
			bonusSound = loadSound(midlet, "/bonus.ott", soundData);
			openSound = loadSound(midlet, "/open.ott", soundData);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void setEnabled(boolean enable)
	{
		enabled = enable;
		
		// Disabling stops whatever plays now and ignores failures; musicPlayer is cleared later by
		// playerUpdate on the stop event.
		if (!enabled)
		{
			if (currentSound != null)
				try {currentSound.stop();} catch (Exception e) {}
			if (musicPlayer != null)
				try {musicPlayer.stop();} catch(Exception e) {}
		}
	}
	
	public static void playTitleMusic()
	{
		if (enabled)
		{
			try
			{
				if (currentSound != null)
					currentSound.stop();
				if (musicPlayer != null)
					musicPlayer.stop();
				currentSound = null;
				musicPlayer = loadMusic("title.mid");
				// Loop count 8 plays the title tune eight times.
				musicPlayer.setLoopCount(8);
				musicPlayer.start();
			}
			catch(Exception e) {}
		}
	}
	
	public static void stopMusic()
	{
		if (musicPlayer != null)
		{
			try {musicPlayer.stop();} catch(Exception e) {}
			// Cleared at once; the listener closes the player when the stop event arrives.
			musicPlayer = null;
		}
	}
	
	public static void playToolPickup()
	{
		if (enabled)
		{
			bonusSound.play(1);
			// Remembered so the next music start or a disable can stop it.
			currentSound = bonusSound;
		}
	}
	
	public static void playSwitch()
	{
		if (enabled)
		{
			openSound.play(1);
			currentSound = openSound;
		}
	}
	
	public static void playPickup()
	{
		if (enabled)
		{
			pickupSound.play(1);
			currentSound = pickupSound;
		}
	}
	
	public static void playHurt()
	{
		if (enabled)
		{
			damageSound.play(1);
			currentSound = damageSound;
		}
	}
	
	public static void playHit()
	{
		if (enabled)
		{
			enemyDamageSound.play(1);
			currentSound = enemyDamageSound;
		}
	}
	
	public static void playKill()
	{
		if (enabled)
		{
			enemyDieSound.play(1);
			currentSound = enemyDieSound;
		}
	}
	
	public static void playStory()
	{
		if (enabled)
		{
			try
			{
				if (currentSound != null)
					currentSound.stop();
				if (musicPlayer != null)
					musicPlayer.stop();
				currentSound = null;
				musicPlayer = loadMusic("/story.mid");
				musicPlayer.setLoopCount(2);
				musicPlayer.start();
			}
			catch(Exception e) {}
		}
	}
	
	public static void playBossWake()
	{
		if (enabled)
		{
			try
			{
				if (currentSound != null)
					currentSound.stop();
				if (musicPlayer != null)
					musicPlayer.stop();
				currentSound = null;
				musicPlayer = loadMusic("/boss.mid");
				musicPlayer.setLoopCount(2);
				musicPlayer.start();
			}
			catch(Exception e) {}
		}
	}
	
	public static void playBossDefeat()
	{
		if (enabled)
		{
			try
			{
				if (currentSound != null)
					currentSound.stop();
				if (musicPlayer != null)
					musicPlayer.stop();
				currentSound = null;
				musicPlayer = loadMusic("/theend.mid");
				musicPlayer.setLoopCount(2);
				musicPlayer.start();
			}
			catch(Exception e) {}
		}
	}
	
	public static void playGameOver()
	{
		if (enabled)
		{
			try
			{
				if (currentSound != null)
					currentSound.stop();
				if (musicPlayer != null)
					musicPlayer.stop();
				currentSound = null;
				musicPlayer = loadMusic("/gameover.mid");
				// No loop count is set, so this tune plays once.
				musicPlayer.start();
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Closes a player that stopped, or that reached its end and is not started again. musicPlayer
	 * is cleared only when it is that same player, so a late event from an older player leaves a
	 * newer one in place.
	 */
	public void playerUpdate(Player p, String e, Object data)
	{
		if (e == PlayerListener.END_OF_MEDIA && p.getState() != Player.STARTED ||
				e == PlayerListener.STOPPED)
		{
			if (p == musicPlayer)
				musicPlayer = null;
			p.close();
		}
	}
}
