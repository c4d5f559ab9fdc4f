import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator the way the phone does (headless, record stores in memory)
 * and acts as the phone and the player: keys, menu choices, lifecycle calls.
 */
public class Phone
{
	public static GameMIDlet midlet;

	/** A new start of the MIDlet, as after switching the phone on: the stores are kept. */
	public static GameMIDlet start() throws Exception
	{
		// A new VM would begin with BaseScreen's static state unset.
		BaseScreen.cmdNewGame = null;
		BaseScreen.settings = new byte[] { 1, 1, 1 };
		BaseScreen.continueEnabled = false;
		if (MIDletBridge.getMicroEmulator() == null)
			Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		else
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor(new Check() { boolean ok() { return current() == title(); } });
		return midlet;
	}

	/** A first start: no saved settings or progress. */
	public static GameMIDlet startClean() throws Exception
	{
		if (midlet == null)
			return start();
		stop();
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
			RecordStore.deleteRecordStore(stores[i]);
		return start();
	}

	/** Ends the MIDlet as the platform does. */
	public static void stop() throws Exception
	{
		if (MIDletBridge.getMIDletContext(midlet) != null)
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	public static TitleScreen title()
	{
		return (TitleScreen) get(midlet, "titleScreen");
	}

	public static YoyoGameCanvas game()
	{
		return (YoyoGameCanvas) get(midlet, "gameScreen");
	}

	public static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	public static void key(BaseScreen screen, int code)
	{
		screen.keyPressed(code);
		screen.keyReleased(code);
	}

	/** Opens the menu with a soft key and returns it. */
	public static List menu(BaseScreen screen)
	{
		screen.keyPressed(-6);
		waitFor(new Check() { boolean ok() { return current() instanceof List; } });
		return (List) current();
	}

	public static String labels(List list)
	{
		String s = "";
		for (int i = 0; i < list.size(); i++)
			s += (i > 0 ? ", " : "") + list.getString(i);
		return s;
	}

	/** Picks the item with this label in the shown menu. */
	public static void choose(String label)
	{
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getString(i).equals(label))
			{
				list.setSelectedIndex(i, true);
				((BaseScreen) get(list, "listener")).commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(label + " not in " + labels(list));
	}

	/** From the title: New game, until level 0 is loaded and running. */
	public static YoyoGameCanvas newGame() throws Exception
	{
		menu(title());
		choose("New game");
		return playing();
	}

	public static YoyoGameCanvas playing()
	{
		waitFor(new Check() { boolean ok() { return current() == game() && num(game(), "state") == 1; } });
		return game();
	}

	/** Stops the game loop (as pauseApp does) so the test can step the game itself. */
	public static YoyoGameCanvas hold()
	{
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		waitFor(new Check() { boolean ok() { return !gameThreadAlive(); } });
		return game();
	}

	static boolean gameThreadAlive()
	{
		return loops() > 0;
	}

	/** The number of threads running GameMIDlet's loop. */
	static int loops()
	{
		int loops = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("GameMIDlet") && e.getMethodName().equals("run"))
					loops++;
		return loops;
	}

	/** Lets the held game loop run again, as the phone's startApp does. */
	public static void release() throws Exception
	{
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	/** Waits until the MIDlet has ended and the phone shows its launcher. */
	public static void ended()
	{
		waitFor(new Check() { boolean ok() { return MIDletBridge.getCurrentMIDlet() != midlet && !gameThreadAlive(); } });
	}

	/** Runs the game for this many 20 ms steps. */
	public static void steps(YoyoGameCanvas game, int count)
	{
		for (int i = 0; i < count; i++)
			game.update(20, 0);
	}

	/** Puts the player's feet on this tile. */
	public static void moveTo(YoyoGameCanvas game, int tileX, int tileY)
	{
		set(game, "playerX", new Integer(tileX * 12 << 4));
		set(game, "playerY", new Integer(tileY * 12 << 4));
	}

	public static byte[] record(String store) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
		rs.closeRecordStore();
		return data;
	}

	public static abstract class Check
	{
		abstract boolean ok() throws Exception;
	}

	public static void waitFor(Check check)
	{
		try
		{
			for (int i = 0; i < 300; i++)
			{
				if (check.ok())
					return;
				Thread.sleep(50);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		throw new AssertionError("timed out");
	}

	public static Object get(Object o, String name)
	{
		try
		{
			return field(o.getClass(), name).get(o);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static int num(Object o, String name)
	{
		return ((Number) get(o, name)).intValue();
	}

	public static void set(Object o, String name, Object value)
	{
		try
		{
			field(o.getClass(), name).set(o, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Object call(Object o, String name, Class[] types, Object[] args) throws Exception
	{
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m.invoke(o, args);
			}
			catch (NoSuchMethodException e)
			{
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class c, String name) throws Exception
	{
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}
}
