/*
 * Each test starts the MIDlet through Phone and uses it as a player would: the soft key opens
 * menus, items are chosen by label, and the screen under test is polled for up to 15 s (300 × 50
 * ms). Tests that need exact steps hold the loop first and drive update themselves. The others let
 * the MIDlet's own loop run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing the game offers a player, through the MIDlet as MicroEmulator runs it. */
public class JobsTest
{
	/**
	 * The title menu after a clean start: sound on and no Continue, since nothing is saved.
	 */
	private static final String TITLE_MENU = "New game, Sound On, Help, About, Exit";

	@Test
	public void startLoadsTheStringsAndShowsTheSplashThenTheTitle() throws Exception
	{
		GameMIDlet midlet = Phone.startClean();
		assertEquals("New game", midlet.getString(10));
		// The splash image is set at first and later cleared. Only then must the title image exist
		// and the title screen be current.
		assertNotNull(Phone.get(Phone.title(), "helpText"));
		assertNotNull(Phone.get(Phone.title(), "splashImage"));
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.get(Phone.title(), "splashImage") == null; } });
		assertNotNull(Phone.get(Phone.title(), "titleImage"));
		assertTrue(Phone.current() == Phone.title());
	}

	@Test
	public void titleMenuOpensOnAKeyAndByItselfAndBackClosesIt() throws Exception
	{
		Phone.startClean();
		TitleScreen title = Phone.title();
		List menu = Phone.menu(title);
		assertEquals(TITLE_MENU, Phone.labels(menu));
		// Back from the menu shows the title again.
		title.commandAction((Command) Phone.get(title, "cmdBack"), menu);
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() == Phone.title(); } });
		// 5 s after the splash the menu opens by itself
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() instanceof List; } });
		// also when the frame that crosses 5 s is longer than the one before it
		title.commandAction((Command) Phone.get(title, "cmdBack"), Phone.current());
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() == Phone.title(); } });
		Phone.hold();
		// With the loop held, one 40 ms update moves elapsed from 4970 to 5010. Only this call can
		// cross 5000, so it alone must open the menu.
		Phone.set(title, "elapsed", new Integer(4970));
		title.update(40, 0);
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() instanceof List; } });
	}

	@Test
	public void newGameStartsLevelZeroAtItsStartTile() throws Exception
	{
		Phone.startClean();
		YoyoGameCanvas game = Phone.newGame();
		assertEquals(0, Phone.num(game, "levelIndex"));
		// 2 * 12 << 4 = 384 and 10 * 12 << 4 = 1920: column 2 on row 10.
		assertEquals(2 * 12 << 4, Phone.num(game, "playerX"));
		assertEquals(10 * 12 << 4, Phone.num(game, "playerY"));
	}

	@Test
	public void continueResumesTheGameWhereItWas() throws Exception
	{
		Phone.startClean();
		final YoyoGameCanvas game = Phone.newGame();
		game.keyPressed('6');
		// (2 * 12 + 4) << 4 = 448, four units past the start column, proves the running loop moved
		// the player.
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.num(game, "playerX") > (2 * 12 + 4) << 4; } });
		game.keyReleased('6');
		Phone.menu(game);
		// x is taken after the menu has paused the game, so Continue must leave it exactly as it
		// was.
		int x = Phone.num(game, "playerX");
		Phone.choose("Continue");
		Phone.playing();
		assertFalse(game.isPaused());
		assertEquals(x, Phone.num(game, "playerX"));
	}

	@Test
	public void soundToggleSwapsTheLabelsAndIsKeptAcrossARestart() throws Exception
	{
		Phone.startClean();
		Phone.menu(Phone.title());
		Phone.choose("Sound On");
		assertEquals("New game, Sound Off, Help, About, Exit", Phone.labels((List) Phone.current()));
		// The game screen's commands change as well, so the setting is shared by all screens. Byte
		// 1 of AppData stores it as 0.
		assertTrue(((Vector) Phone.get(Phone.game(), "commandList")).contains(BaseScreen.cmdSoundOff));
		assertEquals(0, Phone.record("AppData")[1]);
		// stop and start keep the record stores, so the setting must be read back from AppData.
		Phone.stop();
		Phone.start();
		assertEquals("New game, Sound Off, Help, About, Exit", Phone.labels(Phone.menu(Phone.title())));
	}

	@Test
	public void helpAndAboutShowTheirTextAndBackReturns() throws Exception
	{
		Phone.startClean();
		final List menu = Phone.menu(Phone.title());
		Phone.choose("Help");
		Form help = shownForm();
		assertEquals("Help", help.getTitle());
		assertEquals(Phone.get(Phone.title(), "helpText"), ((StringItem) help.get(0)).getText());
		// Return from Help must show the very same List instance again.
		Phone.title().commandAction(BaseScreen.cmdReturn, help);
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() == menu; } });
		Phone.choose("About");
		assertTrue(((StringItem) shownForm().get(0)).getText().startsWith("Yoyo Fighter v1.0.7\nCopyright"));
	}

	private static Form shownForm()
	{
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() instanceof Form; } });
		return (Form) Phone.current();
	}

	@Test
	public void exitSavesTheProgressAndEndsTheMidlet() throws Exception
	{
		Phone.startClean();
		Phone.menu(Phone.title());
		// Exit on a clean start writes a YOYO record whose first byte is level 0.
		Phone.choose("Exit");
		Phone.ended();
		assertEquals(0, Phone.record("YOYO")[0]);
	}

	@Test
	public void playWalksTakesTheKeyWithItsTextAndThrowsTheYoyo() throws Exception
	{
		Phone.startClean();
		Phone.newGame();
		YoyoGameCanvas game = Phone.hold();
		game.keyPressed('6');
		// '6' stays held for up to 100 steps, until the key at column 5 opens its text (state 6).
		for (int i = 0; i < 100 && Phone.num(game, "state") != 6; i++)
			Phone.steps(game, 1);
		game.keyReleased('6');
		// the key at tile 5 raises hit power and opens the first-key text
		assertEquals(2, Phone.num(game, "hitPower"));
		assertEquals(6, Phone.num(game, "state"));
		assertEquals(3, Phone.num(game, "dialogId"));
		// After a 400 ms pause, '0' closes the text. '5' then throws the yoyo (slingState 1) and
		// '2' jumps, with a negative vertical speed.
		Phone.steps(game, 20);
		Phone.key(game, '0');
		assertEquals(1, Phone.num(game, "state"));
		Phone.key(game, '5');
		Phone.steps(game, 1);
		assertEquals(1, Phone.num(game, "slingState"));
		game.keyPressed('2');
		Phone.steps(game, 1);
		game.keyReleased('2');
		assertTrue(Phone.num(game, "verticalSpeed") < 0);
	}

	@Test
	public void gameOverShowsItsTextThenTheTitle() throws Exception
	{
		Phone.startClean();
		final YoyoGameCanvas game = Phone.newGame();
		// the worm at tile 23 rises under the player and hits
		Phone.set(game, "health", new Integer(1));
		Phone.moveTo(game, 23, 10);
		// The loop is running here. State 2 comes with health 0, and the title that follows offers
		// no Continue.
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.num(game, "state") == 2; } });
		assertEquals(0, Phone.num(game, "health"));
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() == Phone.title(); } });
		assertEquals(TITLE_MENU, Phone.labels(Phone.menu(Phone.title())));
	}

	@Test
	public void inGameMenuPausesAndBackResumesAndHidingShowsIt() throws Exception
	{
		Phone.startClean();
		final YoyoGameCanvas game = Phone.newGame();
		List menu = Phone.menu(game);
		assertTrue(game.isPaused());
		assertEquals("Continue, " + TITLE_MENU, Phone.labels(menu));
		game.commandAction((Command) Phone.get(game, "cmdBack"), menu);
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() == game && !game.isPaused(); } });
		// a call or another application hides the game
		Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() instanceof List && game.isPaused(); } });
	}

	@Test
	public void progressPastLevelZeroIsSavedAtExitAndContinuedAfterARestart() throws Exception
	{
		Phone.startClean();
		Phone.newGame();
		YoyoGameCanvas game = Phone.hold();
		// The pickup at column 7 raises maxHealth to 6 before the door to level 1. Exit saves 1 in
		// the first two bytes of YOYO.
		Phone.moveTo(game, 7, 10);
		Phone.steps(game, 1);
		Phone.moveTo(game, 46, 10);
		Phone.set(game, "state", new Integer(1));
		Phone.steps(game, 1);
		Phone.key(game, '8');
		Phone.steps(game, 3);
		assertEquals(1, Phone.num(game, "levelIndex"));
		Phone.release();
		Phone.menu(game);
		Phone.choose("Exit");
		Phone.ended();
		byte[] saved = Phone.record("YOYO");
		assertEquals(1, saved[0]);
		assertEquals(1, saved[1]);
		// After a restart, Continue must bring back level 1, column 4, the taken pickup and
		// maxHealth 6.
		Phone.start();
		Phone.menu(Phone.title());
		Phone.choose("Continue");
		game = Phone.playing();
		assertEquals(1, Phone.num(game, "levelIndex"));
		assertEquals(4 * 12 << 4, Phone.num(game, "playerX"));
		assertEquals(-1, ((byte[][]) Phone.get(game, "maxHealthPickups"))[0][0]);
		assertEquals(6, Phone.num(game, "maxHealth"));
	}

	@Test
	public void cheatCodeRaisesHitPower() throws Exception
	{
		Phone.startClean();
		YoyoGameCanvas game = Phone.newGame();
		// Typed on the running game, these nine digits raise hitPower from 1 to 2.
		int[] code = { 5, 5, 5, 8, 8, 5, 5, 3, 3 };
		for (int i = 0; i < code.length; i++)
			Phone.key(game, '0' + code[i]);
		assertEquals(2, Phone.num(game, "hitPower"));
	}

	@Test
	public void pauseAndResumeByThePhoneCarryOnWhereItWas() throws Exception
	{
		Phone.startClean();
		YoyoGameCanvas game = Phone.newGame();
		// hold is pauseApp, and release is startApp. Position and state must survive the round
		// trip.
		Phone.hold();
		assertTrue(game.isPaused());
		int x = Phone.num(game, "playerX");
		Phone.release();
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.gameThreadAlive() && !Phone.game().isPaused(); } });
		assertEquals(x, Phone.num(game, "playerX"));
		assertEquals(1, Phone.num(game, "state"));
		// a resume straight after the pause, before the old loop has seen it, leaves one loop
		// running the resumed screen
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		Phone.release();
		Thread.sleep(500);
		assertEquals(1, Phone.loops());
		assertFalse(game.isPaused());
	}
}
