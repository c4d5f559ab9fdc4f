/*
 * Checks that ScrollText wraps text greedily at spaces and pages through it, reading its private
 * lines, count and top fields through Phone's reflection helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** ScrollText: greedy wrapping at spaces and paging. */
public class ScrollTextTest
{
	@BeforeClass
	public static void device() throws Exception
	{
		// The device starts only once per run, since other test classes may already have started
		// it.
		if (Phone.midlet == null)
			Phone.start();
	}

	private static final String TEXT = "one two three four five six seven eight nine ten eleven twelve";

	@Test
	public void wrapsWholeWordsWithinTheWidthAndKeepsALongWordAlone()
	{
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM);
		int width = font.stringWidth("three four");
		ScrollText text = new ScrollText(font, width, font.getHeight() * 3);
		// The longer text is set first so that leftover lines from it would show if setText did
		// not clear them.
		text.setText(TEXT + " " + TEXT);
		text.setText(TEXT + " extraordinarilylongword end");
		String[] lines = (String[]) Phone.get(text, "lines");
		int count = Phone.num(text, "count");
		String joined = "";
		for (int i = 0; i < count; i++)
		{
			joined += (i > 0 ? " " : "") + lines[i];
			// Only lines holding a space must fit the width, because a word wider than the width
			// gets a line of its own.
			if (lines[i].indexOf(' ') >= 0)
				assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
		}
		assertEquals(TEXT + " extraordinarilylongword end", joined);
		// It is second-to-last because "end" follows it on the last line.
		assertEquals("extraordinarilylongword", lines[count - 2]);
		assertEquals("three four", lines[1]);
		// lines of the longer earlier text are cleared
		assertNull(lines[count]);
	}

	@Test
	public void pagesStepByTheLinesThatFit()
	{
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM);
		// five lines fit, and one is kept free when more than three fit
		ScrollText text = new ScrollText(font, font.stringWidth("seven"), font.getHeight() * 5);
		text.setText(TEXT);
		assertEquals(12, Phone.num(text, "count"));
		assertTrue(text.nextPage());
		// With five lines fitting and one kept free, each page advances by four: top goes 0, 4, 8,
		// and the failed third call leaves it at 8.
		assertEquals(4, Phone.num(text, "top"));
		assertTrue(text.nextPage());
		assertFalse(text.nextPage());
		assertEquals(8, Phone.num(text, "top"));
	}
}
