/*
 * Each test starts the MIDlet clean, begins a new game and holds its loop with pauseApp. Then only
 * Phone.steps advances the game, by calling update(20, 0), so results do not depend on timing.
 * Fields and private methods are read, set and called by reflection. Positions use moveTo's units,
 * 12 << 4 = 192 per tile, so column 2 is 384.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * YoyoGameCanvas's rules, stepped 20 ms at a time on the running MIDlet's game screen with its
 * loop held: level loading, save and load, cheat codes, pickups, enemies, plate, zone, doors
 * and the two ends of a game.
 */
public class GameRulesTest
{
	private YoyoGameCanvas game;

	@Before
	public void level0() throws Exception
	{
		Phone.startClean();
		Phone.newGame();
		game = Phone.hold();
	}

	private int num(String field)
	{
		return Phone.num(game, field);
	}

	/**
	 * Indexes the map's tile array row by row: x + y * columns.
	 */
	private byte tile(int x, int y)
	{
		return ((TileMap) Phone.get(game, "map")).getTiles()[x + y * ((TileMap) Phone.get(game, "map")).getColumns()];
	}

	/**
	 * Each digit is pressed and released as key code '0' + digit, e.g. 5 gives 53.
	 */
	private void type(int[] digits)
	{
		for (int i = 0; i < digits.length; i++)
			Phone.key(game, '0' + digits[i]);
	}

	/**
	 * Puts the player on row 10 and takes one step so the position settles. Key '8' uses the door,
	 * and the next three steps let the level change finish.
	 */
	private void useDoorAt(int x)
	{
		Phone.moveTo(game, x, 10);
		Phone.steps(game, 1);
		Phone.key(game, '8');
		Phone.steps(game, 3);
	}

	@Test
	public void levelLoadingPlacesWhatLevelBinHolds() throws Exception
	{
		assertArrayEquals(new byte[] { 46, 9, 1, 4, 10 }, (byte[]) Phone.get(game, "exits"));
		// Each array holds fixed-size records, so length / size counts enemies: 9 shorts per bat,
		// 7 per stone, 8 per golem, 5 per worm.
		assertEquals(1, ((short[]) Phone.get(game, "bats")).length / 9);
		assertEquals(1, ((short[]) Phone.get(game, "stones")).length / 7);
		assertEquals(1, ((short[]) Phone.get(game, "golems")).length / 8);
		assertEquals(1, ((short[]) Phone.get(game, "worms")).length / 5);
		assertEquals(0, ((short[]) Phone.get(game, "largeGolems")).length);
		// The first entry 10 + 9 * 48 = 442 is the tile index of column 10, row 9 in a 48-column
		// map, the tile checked just below.
		assertArrayEquals(new short[] { 10 + 9 * 48, 2, 9, 0, 10, 1 }, (short[]) Phone.get(game, "rewards"));
		assertTrue(tile(10, 9) == 36 || tile(10, 9) == 37);
		assertEquals(32, tile(15, 9));
		assertEquals(30, tile(18, 10));
		assertArrayEquals(new byte[] { 40, 45, 0, 12 }, (byte[]) Phone.get(game, "rainZones"));

		// loadLevel is private, so it is reached through Phone.call. It replaces level 0's arrays
		// with level 1's.
		Phone.call(game, "loadLevel", new Class[] { int.class }, new Object[] { new Integer(1) });
		short[] boss = (short[]) Phone.get(game, "largeGolems");
		assertEquals(13, boss.length);
		assertEquals(30, boss[4]);
		// 16 * 12 << 4 = 3072, tile 16 in moveTo's units.
		assertEquals(16 * 12 << 4, boss[1]);
		assertArrayEquals(new byte[] { 2, 9, 0, 45, 10 }, (byte[]) Phone.get(game, "exits"));
		assertTrue(((short[]) Phone.get(game, "rewards"))[0] < 0);
	}

	@Test
	public void progressSavedPastLevelZeroLoadsBackAndLevelZeroSavesNothing() throws Exception
	{
		// The game state is changed, then saved. Each value is then overwritten, so only loadGame
		// can bring the expected values back.
		Phone.set(game, "levelIndex", new Integer(1));
		Phone.set(game, "savedTileX", new Byte((byte) 4));
		Phone.set(game, "savedTileY", new Byte((byte) 10));
		((byte[][]) Phone.get(game, "heartPickups"))[0][0] = -1;
		Phone.set(game, "maxHealth", new Integer(7));
		Phone.set(game, "hitPower", new Integer(3));
		((boolean[]) Phone.get(game, "toolUnlocked"))[2] = true;
		Phone.call(game, "saveGame", new Class[0], new Object[0]);
		Phone.set(game, "levelIndex", new Integer(0));
		Phone.set(game, "heartPickups", null);
		Phone.set(game, "maxHealth", new Integer(5));
		Phone.set(game, "hitPower", new Integer(1));
		((boolean[]) Phone.get(game, "toolUnlocked"))[2] = false;
		Phone.call(game, "loadGame", new Class[0], new Object[0]);
		assertEquals(1, num("levelIndex"));
		assertEquals(4, num("savedTileX"));
		assertEquals(10, num("savedTileY"));
		assertEquals(-1, ((byte[][]) Phone.get(game, "heartPickups"))[0][0]);
		assertEquals(7, num("maxHealth"));
		// health equals the restored maxHealth, so loading refills health.
		assertEquals(7, num("health"));
		assertEquals(3, num("hitPower"));
		assertTrue(((boolean[]) Phone.get(game, "toolUnlocked"))[2]);

		// At level 0 the record holds the single byte 0. The following load leaves levelIndex at
		// 2, so such a record restores nothing.
		Phone.set(game, "levelIndex", new Integer(0));
		Phone.call(game, "saveGame", new Class[0], new Object[0]);
		assertArrayEquals(new byte[] { 0 }, Phone.record("YOYO"));
		Phone.set(game, "levelIndex", new Integer(2));
		Phone.call(game, "loadGame", new Class[0], new Object[0]);
		assertEquals(2, num("levelIndex"));
	}

	@Test
	public void cheatCodesGiveTheirEffectsWithinTheirCaps()
	{
		// The codes are read from the game instead of being written out here, so this still holds
		// if the digit sequences change.
		int[][] codes = (int[][]) Phone.get(game, "cheatCodes");
		type(codes[0]);
		assertTrue(((Boolean) Phone.get(game, "godMode")).booleanValue());
		type(codes[1]);
		assertEquals(2, num("selectedTool"));
		type(codes[2]);
		assertEquals(1, num("selectedTool"));
		assertTrue(((boolean[]) Phone.get(game, "toolUnlocked"))[2]);
		// Nine rounds would raise hitPower and maxHealth well past 8. Both must stop at 8.
		for (int i = 0; i < 9; i++)
		{
			type(codes[3]);
			type(codes[4]);
		}
		assertEquals(8, num("hitPower"));
		assertEquals(8, num("maxHealth"));
		// Five uses of code 5 fill health only up to the cap of 8, and code 6 then leaves it
		// there.
		for (int i = 0; i < 5; i++)
			type(codes[5]);
		assertEquals(8, num("health"));
		type(codes[6]);
		assertEquals(8, num("health"));
	}

	@Test
	public void pickupsGiveTheirEffectsAndHeartsWaitForLostHealth()
	{
		// The pickup at column 7 raises maxHealth to 6 and opens dialog 2. Setting state to 1 ends
		// the dialog without key handling.
		Phone.moveTo(game, 7, 10);
		Phone.steps(game, 1);
		assertEquals(6, num("maxHealth"));
		assertEquals(2, num("dialogId"));
		Phone.set(game, "state", new Integer(1));
		Phone.moveTo(game, 9, 10);
		Phone.steps(game, 1);
		assertEquals(1, num("selectedTool"));
		assertTrue(((boolean[]) Phone.get(game, "toolUnlocked"))[1]);
		assertEquals(4, num("dialogId"));
		Phone.set(game, "state", new Integer(1));
		// At full health (6 of 6) the heart at column 25 stays in place. After health drops to 5,
		// one step takes it: health goes back to 6 and the entry becomes -1.
		Phone.set(game, "health", new Integer(6));
		Phone.moveTo(game, 25, 10);
		Phone.steps(game, 1);
		assertEquals(25, ((byte[][]) Phone.get(game, "heartPickups"))[0][0]);
		Phone.set(game, "health", new Integer(5));
		Phone.steps(game, 1);
		assertEquals(6, num("health"));
		assertEquals(-1, ((byte[][]) Phone.get(game, "heartPickups"))[0][0]);
	}

	@Test
	public void theTokenShowsItsTwoLinesAndAKeyTurnsThePageAfterAPause()
	{
		// The token sits on row 9 above the player's feet. Touching it opens the dialog (state 6)
		// and clears that tile to 0.
		Phone.moveTo(game, 10, 10);
		Phone.steps(game, 1);
		assertEquals(6, num("state"));
		assertEquals(0, tile(10, 9));
		String seen = "";
		// A key straight after the dialog opens must not move its top line.
		Phone.key(game, '0');
		assertEquals(0, Phone.num(Phone.get(game, "dialog"), "top"));
		// Up to ten pages are read: each gets 16 steps (320 ms), then a key. Each distinct
		// dialogId:speaker pair is recorded once, so exactly dialog 9 by speaker 0 and then 10 by
		// speaker 1 are expected before play resumes.
		for (int i = 0; i < 10 && num("state") == 6; i++)
		{
			if (seen.indexOf(num("dialogId") + ":" + num("dialogSpeaker")) < 0)
				seen += num("dialogId") + ":" + num("dialogSpeaker") + " ";
			Phone.steps(game, 16);
			Phone.key(game, '0');
		}
		assertEquals("9:0 10:1 ", seen);
		assertEquals(1, num("state"));
	}

	@Test
	public void enemiesHurtWithAShortInvulnerabilityAndTheYoyoKillsThem()
	{
		// The worm at column 23 costs one health within two steps. After 90 more steps (1.8 s)
		// there is still no second hit. Within 20 more (2.2 s in all) the second hit comes, so
		// invulnerability ends between those times.
		Phone.moveTo(game, 23, 10);
		Phone.steps(game, 2);
		assertEquals(4, num("health"));
		Phone.steps(game, 90);
		assertEquals(4, num("health"));
		Phone.steps(game, 20);
		assertEquals(3, num("health"));

		// God mode keeps contact damage from ending the game. Key '5' throws the yoyo, and one hit
		// takes golem[4] from 3 to 2.
		Phone.set(game, "godMode", Boolean.TRUE);
		Phone.moveTo(game, 35, 10);
		short[] golem = (short[]) Phone.get(game, "golems");
		Phone.steps(game, 1);
		Phone.key(game, '5');
		Phone.steps(game, 10);
		assertEquals(3 - 1, golem[4]);
		Phone.set(game, "hitPower", new Integer(2));
		// With hitPower 2, the yoyo is thrown again each time slingState is back at 0. This stops
		// after 500 steps or once golem[0] is -1, which marks the golem removed with golem[4] at
		// 0.
		for (int i = 0; i < 500 && golem[0] != -1; i++)
		{
			if (num("slingState") == 0)
				Phone.key(game, '5');
			Phone.steps(game, 1);
		}
		assertEquals(0, golem[4]);
		assertEquals(-1, golem[0]);
	}

	@Test
	public void theYoyoOnThePlateOpensTheBridge()
	{
		// The yoyo thrown from column 13 lands on the plate and sets bridges[0] within ten steps.
		// Six more steps turn tile (18, 10) from 30 to 27.
		Phone.moveTo(game, 13, 10);
		Phone.steps(game, 1);
		Phone.key(game, '5');
		Phone.steps(game, 10);
		assertEquals(1, ((byte[]) Phone.get(game, "bridges"))[0]);
		Phone.steps(game, 6);
		assertEquals(27, tile(18, 10));
		Phone.moveTo(game, 18, 10);
		Phone.steps(game, 5);
		// 10 * 12 << 4 = 1920: after five steps on the bridge the player is still at row 10, so it
		// holds.
		assertEquals(10 * 12 << 4, num("playerY"));
	}

	@Test
	public void theZoneShakesTheScreenThenRainsUntilLeft()
	{
		// Column 42 lies inside the zone that rainZones starts with (40 to 45). Within 99 steps
		// the screen must have shaken and rainState must reach 1. Two steps later it is 2 and a
		// spawn record of type 2 exists.
		Phone.set(game, "godMode", Boolean.TRUE);
		Phone.moveTo(game, 42, 10);
		boolean shaken = false;
		for (int i = 0; i < 99; i++)
		{
			Phone.steps(game, 1);
			shaken |= num("shakeX") != 0 || num("shakeY") != 0;
		}
		assertEquals(1, num("rainState"));
		assertTrue(shaken);
		Phone.steps(game, 2);
		assertEquals(2, num("rainState"));
		assertEquals(2, ((short[]) Phone.get(game, "spawnRecords"))[0]);
		// Column 46 is past the zone's end at 45, so leaving it moves rainState to 3.
		Phone.moveTo(game, 46, 10);
		Phone.steps(game, 1);
		assertEquals(3, num("rainState"));
	}

	@Test
	public void doorsLeadToTheOtherLevelAndTakenPickupsStayTaken()
	{
		// Takes the key at column 5 and closes its dialog. The door at 46 leads to level 1 at
		// column 4, and the door at 2 leads back to column 45. The key's entry must still be -1
		// after the return.
		Phone.moveTo(game, 5, 10);
		Phone.steps(game, 1);
		Phone.set(game, "state", new Integer(1));
		useDoorAt(46);
		assertEquals(1, num("levelIndex"));
		assertEquals(4 * 12 << 4, num("playerX"));
		useDoorAt(2);
		assertEquals(0, num("levelIndex"));
		assertEquals(45 * 12 << 4, num("playerX"));
		assertEquals(-1, ((byte[][]) Phone.get(game, "keyPickups"))[0][0]);
	}

	@Test
	public void continueAfterAGameOverPastLevelZeroRestartsThatLevel() throws Exception
	{
		// After the door to level 1 the loop runs again, so a hit at 1 health ends the game and
		// returns to the title. Continue must restart level 1 with 5 health at the door's arrival
		// column 4.
		useDoorAt(46);
		Phone.release();
		Phone.set(game, "health", new Integer(1));
		Phone.call(game, "onHit", new Class[0], new Object[0]);
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() == Phone.title(); } });
		Phone.menu(Phone.title());
		Phone.choose("Continue");
		Phone.playing();
		assertEquals(1, num("levelIndex"));
		assertEquals(5, num("health"));
		assertEquals(4 * 12 << 4, num("playerX"));
	}

	@Test
	public void beatingTheLargeGolemShowsTheEndDialogAndReturnsToTheTitle() throws Exception
	{
		useDoorAt(46);
		Phone.set(game, "godMode", Boolean.TRUE);
		// God mode plus hitPower 30 let the boss fight finish within the 1000-step limit.
		Phone.set(game, "hitPower", new Integer(30));
		Phone.moveTo(game, 13, 10);
		Phone.steps(game, 1);
		Phone.key(game, '5');
		boolean dialog = false;
		// Each step that shows a dialog waits 20 more steps and then presses '0'. Along the way
		// the end dialog (11 by speaker 2) must be seen. The game ends back at level 0, and
		// Continue is off once the title shows.
		for (int i = 0; i < 1000 && !game.isFinished(); i++)
		{
			Phone.steps(game, 1);
			if (num("state") == 6)
			{
				dialog |= num("dialogId") == 11 && num("dialogSpeaker") == 2;
				Phone.steps(game, 20);
				Phone.key(game, '0');
			}
		}
		assertTrue(dialog);
		assertTrue(game.isFinished());
		assertEquals(0, num("levelIndex"));
		Phone.release();
		Phone.waitFor(new Phone.Check() { boolean ok() { return Phone.current() == Phone.title(); } });
		assertFalse(BaseScreen.continueEnabled);
	}
}
