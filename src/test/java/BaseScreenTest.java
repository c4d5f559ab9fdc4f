/*
 * Each test starts the MIDlet clean and takes its title screen, then checks BaseScreen's command
 * handling. The helper reads the private commandList by reflection. The teardown puts back static
 * BaseScreen state, because statics outlive a test and later menu expectations assume sound on and
 * no Continue.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** BaseScreen: the menu's command order, its sound-command swap and the averaged frame time. */
public class BaseScreenTest
{
	private TitleScreen title;

	@Before
	public void start() throws Exception
	{
		Phone.startClean();
		title = Phone.title();
	}

	/**
	 * settings[1] is the sound flag (0 shows Sound Off below). Resetting it and the continue flag
	 * here keeps a test that changes them from altering the labels the next test sees.
	 */
	@After
	public void soundOn()
	{
		BaseScreen.settings[1] = 1;
		BaseScreen.setContinueEnabled(false);
	}

	/**
	 * Joins the labels in stored order, e.g. "New game, Sound On", so the whole order is checked
	 * with one string comparison.
	 */
	private String order()
	{
		Vector commands = (Vector) Phone.get(title, "commandList");
		String s = "";
		for (int i = 0; i < commands.size(); i++)
			s += (i > 0 ? ", " : "") + ((Command) commands.elementAt(i)).getLabel();
		return s;
	}

	@Test
	public void commandsAreOrderedByPriorityInTheOrderAddedAndListedOnce()
	{
		title.addCommand(BaseScreen.cmdNewGame);
		// A new priority-3 command must land after Sound On and before Help, and the repeated
		// cmdNewGame must not appear twice.
		title.addCommand(new Command("Second", Command.SCREEN, 3));
		assertEquals("New game, Sound On, Second, Help, About, Exit", order());
		// Continue only shows after syncCommands, and it goes to the front. Turning it off and
		// syncing again must give back exactly the first order.
		BaseScreen.setContinueEnabled(true);
		title.syncCommands();
		assertEquals("Continue, New game, Sound On, Second, Help, About, Exit", order());
		BaseScreen.setContinueEnabled(false);
		title.syncCommands();
		assertEquals("New game, Sound On, Second, Help, About, Exit", order());
	}

	@Test
	public void aChangedSoundSettingSwapsTheCommandInPlaceInTheShownMenu()
	{
		List menu = Phone.menu(title);
		BaseScreen.settings[1] = 0;
		title.syncCommands();
		assertEquals("New game, Sound Off, Help, About, Exit", Phone.labels(menu));
		assertEquals("New game, Sound Off, Help, About, Exit", order());
	}

	@Test
	public void theFrameTimeIsTheCappedAverageOfTheLastFiveFrames() throws Exception
	{
		BaseScreen screen = new BaseScreen();
		screen.setMidlet(Phone.midlet);
		Phone.call(screen, "resetFrameStats", new Class[0], new Object[0]);
		for (int i = 0; i < 10; i++)
			Phone.call(screen, "recordFrameTime", new Class[] { int.class }, new Object[] { new Integer(40) });
		assertEquals(40, Phone.num(screen, "averageDelta"));
		Phone.call(screen, "recordFrameTime", new Class[] { int.class }, new Object[] { new Integer(2000) });
		// 2000 ms is capped at 500. The average then covers only the last five frames: four of 40
		// plus 500 is 660, and 660 / 5 = 132. The total also adds the capped value: 400 + 500 =
		// 900.
		assertEquals((4 * 40 + 500) / 5, Phone.num(screen, "averageDelta"));
		assertEquals(10 * 40 + 500, Phone.num(screen, "elapsedTotal"));
	}
}
