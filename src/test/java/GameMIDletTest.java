import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** GameMIDlet: the string table for a locale without its own table, or with none set, is /en. */
public class GameMIDletTest
{
	private final String locale = System.getProperty("microedition.locale");

	@After
	public void restore()
	{
		if (locale == null)
			System.clearProperty("microedition.locale");
		else
			System.setProperty("microedition.locale", locale);
	}

	@Test
	public void aLocaleWithoutATableOrNoLocaleFallsBackToEnglish() throws Exception
	{
		System.setProperty("microedition.locale", "xx-YY");
		assertEquals("New game", Phone.startClean().getString(10));
		System.clearProperty("microedition.locale");
		assertEquals("New game", Phone.startClean().getString(10));
	}
}
