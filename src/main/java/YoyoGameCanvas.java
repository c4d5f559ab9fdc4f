/*
 * Runs a side-scrolling yoyo platformer on a MIDP canvas. Level layout, enemies, pickups and
 * dialogs are read from /level.bin into flat arrays. update then advances a state machine (0
 * loading, 1 playing, 2 game over, 6 dialog) in steps of at least 20 ms, and renderGame draws a
 * 128x127 view through a scrolling camera. Key handlers set held-key bits and request flags, which
 * updateGame consumes on its next step. Positions are kept in sixteenths of a pixel on a 12-pixel
 * tile grid, and enemies live in short arrays of fixed-stride records whose first slot is a state
 * code. Progress is written to a record store on game over and release, and read back in init.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class YoyoGameCanvas extends PausableScreen
{
	/**
	 * Read through isFinished. It is set when the game-over delay ends or the sinking boss
	 * sequence ends, and cleared by reset, a restarting resume, stop with progress, and loadGame.
	 */
	private boolean finished = false;
	/**
	 * Read through isPlaying. It is true while a game is in progress and false after a game over
	 * or the end of the boss sequence.
	 */
	private boolean playing;
	/**
	 * Makes the first resume restart the current level; reset and resume clear it.
	 */
	private boolean firstLaunch = true;

	private TileMap map;
	private Physics physics;

	/**
	 * Level number that update state 0 loads; set by queueLevel.
	 */
	private int pendingLevel;
	/**
	 * State that update switches to once the queued level has loaded.
	 */
	private int nextState;
	private Image[] tileImages;
	private Image targetImage;
	private Image spriteImage;
	private Image playerImage;
	private Image batImage;
	private Image stoneImage;
	private Image golemImage;
	private Image largeGolemImage;
	private Image friendImage;
	private Image wormImage;
	private Image yoyoImage;
	private Image dlgYozoImage;
	private Image dlgFriendImage;
	private Image dlgGolemImage;
	private int levelIndex;
	/**
	 * Milliseconds gathered since the last game step; update runs a step once this reaches 20.
	 */
	private int frameAccum;
	/**
	 * The player's bottom-left corner in sixteenths of a pixel. The collision box is 176 wide and
	 * spans playerY - 288 up to playerY, which is 11 by 18 pixels.
	 */
	private int playerX;
	private int playerY;
	/**
	 * Arrival tile for the next loadLevel, taken from an exit; -1 keeps the level's own start
	 * tile. These are saved with the game.
	 */
	private byte savedTileX;
	private byte savedTileY;
	/**
	 * Yoyo position in sixteenths of a pixel. While idle it rests at playerX, playerY - 80, placed
	 * there by aimYoyo.
	 */
	private int yoyoX;
	private int yoyoY;
	private int yoyoTargetX;
	private int yoyoTargetY;
	/**
	 * Yoyo speed in sixteenths per step. It is reset to maxYoyoSpeed when a throw is aimed or the
	 * yoyo turns back.
	 */
	private int yoyoSpeed;
	private int yoyoStep;
	/**
	 * 0 idle, 1 flying out toward yoyoTarget, 2 returning to the player.
	 */
	private int slingState;
	/**
	 * Outward travel budget in sixteenths. aimYoyo sets it to 912 and updateYoyo subtracts the
	 * distance moved each step, turning the yoyo back once it drops below 0.
	 */
	private int slingRemaining;
	/**
	 * Kind of target picked by aimYoyo: 0 none, 1 plate, 2 bat, 3 stone, 4 golem, 5 large golem.
	 * slingTargetIndex is the record offset in the matching array.
	 */
	private int slingTargetType;
	private int slingTargetIndex;
	/**
	 * Index into toolUnlocked. Tool 0 throws the yoyo, tool 1 raises jump speed by 65 percent, and
	 * tool 2 allows the free-moving actions 7 and 8. Tools 1 and 2 switch back to 0 when fire is
	 * pressed.
	 */
	private int selectedTool;
	private boolean[] toolUnlocked;
	/**
	 * Damage per yoyo hit, starting at 1. Key pickups raise it, and the HUD shows hitPower - 1
	 * icons.
	 */
	private int hitPower;
	private boolean throwRequested;
	private boolean useRequested;
	/**
	 * Unscaled vertical speed. Gravity adds to it each step, and movement uses it clamped to plus
	 * or minus maxVerticalSpeed and multiplied by 65/30.
	 */
	private int verticalSpeed;
	private int jumpSpeed;
	private int maxVerticalSpeed;
	/**
	 * Counted up while a jump rises and down while it falls; the jump action ends when it returns
	 * to 0.
	 */
	private int airFrames;
	/**
	 * Player sprite frame: 0 to 4 face left and 5 to 9 face right, so the code tests playerFrame <
	 * 5 for facing left.
	 */
	private int playerFrame;
	private int walkStep;
	private int halfWalkStep;
	private int chaseStep;
	private int sideStep;
	private int smallStep;
	private int gravity;
	private int maxYoyoSpeed;
	private int spawnSpeed;
	private int spawnRange;
	/**
	 * Game state: 0 loading a queued level, 1 playing, 2 game over, 6 showing a dialog.
	 */
	private int state;
	private int stateTicks;
	/**
	 * Player action: 0 stand, 1 walk left, 2 walk right, 3 jump left, 4 jump up, 5 jump right, 6
	 * fall, 7 and 8 tool-2 movement facing left and right.
	 */
	private int playerAction;
	private boolean jumping;
	private int inputHorizontal;
	private int inputVertical;
	private int tick;
	private int animTick;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Per-tile-type flags read from level.bin. tileSolid holds 1 where tileWalkable is 1 and 0
	 * otherwise, and is the table passed to testMoveSolid for falling stones and rain.
	 */
	private byte[] tileWalkable;
	private byte[] tileSolid;
	/**
	 * Set while the camera is following on that axis; see clampCamera.
	 */
	private boolean clampX;
	private boolean clampY;
	/**
	 * Pixel distances from the view edge used by clampCamera: the margin starts following and the
	 * safe distance ends it.
	 */
	private int marginX;
	private int marginY;
	private int safeX;
	private int safeY;
	/**
	 * Top-left of the view in map pixels, kept between minCamera and maxCamera.
	 */
	private int cameraX;
	private int cameraY;
	private int minCameraX;
	private int minCameraY;
	private int maxCameraX;
	private int maxCameraY;
	private int cameraStepX;
	private int cameraStepY;
	private final int startHealth;
	/**
	 * Exit records of five bytes: tile x, tile y, target level, arrival tile x, arrival tile y.
	 */
	private byte[] exits;
	private final int batStride;
	/**
	 * Bat records of batStride shorts: state (0 dormant, 1 chasing, 2 dead, -1 waiting to
	 * respawn), x, y, frame, health, hit timer, respawn timer, home tile x, home tile y.
	 */
	private short[] bats;
	private final int stoneStride;
	/**
	 * Stone records of stoneStride shorts: state, x, y, frame, health, hit timer, then a slot used
	 * as vertical speed while falling and as a countdown otherwise.
	 */
	private short[] stones;
	private final int golemStride;
	/**
	 * Golem records of golemStride shorts: state, x, y, frame, health, hit timer, state timer,
	 * vertical speed.
	 */
	private short[] golems;
	private final int largeGolemStride;
	/**
	 * Large golem records of largeGolemStride shorts: state, x, y, frame, health, hit timer,
	 * timer, vertical speed (or start y while sinking), friend x, friend y, friend flag, reward
	 * entry number, and the trigger offset pressed at the end.
	 */
	private short[] largeGolems;
	private final int wormStride;
	/**
	 * Worm records of wormStride shorts: state (0 dormant, 1 up, -1 resting), x, y, then age in
	 * milliseconds.
	 */
	private short[] worms;
	private final int dataStride;
	/**
	 * Variable-length trigger entries: cooldown, tile x, tile y, bridge count, then that many
	 * bridge numbers. Walk them with pos += 4 + count.
	 */
	private byte[] triggers;
	private final int floorStride;
	/**
	 * Bridge records of six bytes: closed flag, then left, top, width and height in tiles, then an
	 * animation value whose half is the tile drawn.
	 */
	private byte[] bridges;
	/**
	 * Rain records of spawnStride shorts: state (0 idle, 1 landed, 2 falling), x, y, fall speed,
	 * landed timer.
	 */
	private short[] spawnRecords;
	private int spawnStride;
	/**
	 * Zone records of four bytes: first tile x, end tile x, first tile y, end tile y, with both
	 * ends excluded.
	 */
	private byte[] rainZones;
	private int zoneStride;
	/**
	 * When true, rain starts outside every zone instead of inside one.
	 */
	private boolean rainZonesInverted;
	private int health;
	private int maxHealth;
	private final int keyStride;
	private Random rng;
	/**
	 * Held keys as bits: 0x2 up, 0x4 down, 0x8 left, 0x10 right, 0x20 fire, 0x40 up-right, 0x80
	 * up-left.
	 */
	private int keysHeld;
	/**
	 * Triples of tile index, phase accumulator and speed for tiles 33 to 35.
	 */
	private short[] animatedTiles;
	/**
	 * Indexes of tiles cycling 13, 14, 15 every 100 ms.
	 */
	private short[] cycleTiles;
	/**
	 * Indexes of tiles flipping between 41 and 42 every 142 ms.
	 */
	private short[] flipTiles;
	private int cycleTimer;
	private int idleTicks;
	private int flipTimer;
	private int tokenTimer;
	private int tokenIndex;
	/**
	 * Reward entries: tile index, line count, then a text id and speaker per line, so an entry
	 * takes 2 + 2 * count shorts. A used entry's tile index becomes -1.
	 */
	private short[] rewards;
	private int dialogId;
	/**
	 * Milliseconds into the open dialog page, counted down from -1. Keys turn the page once it is
	 * below -300, and the portrait mouth moves until it passes -3000.
	 */
	private int dialogTimer;
	/**
	 * 0, 1 or 2; selects the dialog box colour and the portrait.
	 */
	private int dialogSpeaker;
	/**
	 * Lines still to show from the current reward entry, counting the one on screen.
	 */
	private int rewardCount;
	/**
	 * Offset of the current reward entry, or -1 for a single-line text with no entry.
	 */
	private int rewardIndex;
	private ScrollText dialog;
	/**
	 * Per-level lists of pickup tile coordinates as x, y pairs; tool pickups add a tool id as a
	 * third byte. A collected pickup's x becomes -1. These arrays survive level changes and are
	 * saved.
	 */
	private byte[][] heartPickups;
	private byte[][] keyPickups;
	private byte[][] maxHealthPickups;
	private byte[][] toolPickups;
	/**
	 * Rain phases: 0 quiet, 1 screen shaking while rainTimer counts down, 2 objects falling, 3
	 * winding down until every record is idle.
	 */
	private int rainState;
	private int shakeX;
	private int shakeY;
	/**
	 * Keeps the rain going after the player leaves the rain zones; set by a landing large golem
	 * and cleared by loadLevel.
	 */
	private boolean holdRain;
	private int rainTimer;
	/**
	 * Horizontal pixel offsets that make worm segments sway, read once from level.bin.
	 */
	private byte[] waveOffsets;
	/**
	 * Last text given to drawDialogText, compared by reference to restart its scroll.
	 */
	private String dialogText;
	private int dialogTextTicks;
	/**
	 * False until the first game step runs, so outside state 0 renderGame draws nothing before
	 * then.
	 */
	private boolean ready;
	/**
	 * Ring buffer of the last 32 key digits, written at keySequencePos, used for cheat matching.
	 */
	private int[] keySequence;
	private int keySequencePos;
	/**
	 * Set by the first cheat code; onHit then leaves health unchanged.
	 */
	private boolean godMode;
	private int[][] cheatCodes;
	private int loadStep;
	private int gameOverTimer;
	/**
	 * Milliseconds of invulnerability after a hit. Contact damage is checked only while this is 0
	 * or below.
	 */
	private int invulnTicks;
	/**
	 * Number of levels in level.bin, read again on every loadLevel.
	 */
	private int levelCount;

	/**
	 * Fixes record sizes and start values; the level arrays and images come later from init and
	 * loadLevel.
	 */
	public YoyoGameCanvas()
	{
		startHealth = 5;
		batStride = 9;
		stoneStride = 7;
		golemStride = 8;
		largeGolemStride = 13;
		wormStride = 5;
		dataStride = 4;
		floorStride = 6;
		spawnStride = 5;
		zoneStride = 4;
		maxHealth = 5;
		keyStride = 3;
		dialogText = null;
		ready = false;
		keySequence = new int[32];
		godMode = false;
		// Cheat sequences of key digits. handleKeyDown matches the newest presses against each
		// row, and the row's index selects the effect.
		cheatCodes = new int[][] {{7, 7, 7, 7, 2, 8, 8, 8, 3, 3, 9, 4, 4, 2, 5, 5, 5, 3, 3, 7, 7, 7, 7}, {2, 2, 3, 3, 2, 6, 6, 3, 3, 8, 8, 7}, {3, 3, 3, 7, 7, 7, 6, 6, 6, 4, 4, 3, 3, 7, 7, 7}, {5, 5, 5, 8, 8, 5, 5, 3, 3}, {2, 2, 5, 5, 5, 2, 2, 2, 2, 5, 5, 7, 7, 7, 7, 6, 6, 6, 8, 8, 5, 5, 5}, {7, 7, 7, 7, 9, 3, 3, 3, 3, 8, 5, 5, 5, 6, 6, 6, 8, 8, 8, 3, 3}, {7, 4, 5, 7}};
		loadStep = 0;
	}

	/**
	 * Builds the random source, map and physics, derives movement speeds from a 24-unit cell,
	 * allocates the tool flags and loads saved progress. A missing or unreadable save leaves the
	 * defaults in place.
	 */
	public void init(Object arg) throws Exception
	{
		super.init(arg);
		// Time-seeded source for the screen shake, rain placement, stone delays and dust.
		rng = new Random(System.currentTimeMillis());
		map = new TileMap();
		physics = new Physics();
		cellWidth = 24;
		cellHeight = 24;
		// Derived values in sixteenths per step with a cell size of 24. jumpSpeed is -2376 >> 4 =
		// -149, because the shift rounds toward minus infinity. maxVerticalSpeed is 60. walkStep
		// is 24 * 65 / 30 = 52, then * 90 / 100 = 46. gravity is 52 * 60 / 100 = 31.
		// maxYoyoSpeed is 138, smallStep and chaseStep are 15, halfWalkStep is 23 and sideStep
		// is 32. Reordering the integer divisions changes these numbers.
		jumpSpeed = -99 * cellHeight >> 4;
		maxVerticalSpeed = 40 * cellHeight >> 4;
		walkStep = cellWidth * 65 / 30 * 90 / 100;
		gravity = cellHeight * 65 / 30 * 60 / 100;
		maxYoyoSpeed = walkStep * 3;
		smallStep = walkStep / 3;
		chaseStep = walkStep / 3;
		halfWalkStep = walkStep / 2;
		spawnSpeed = walkStep;
		spawnRange = walkStep;
		sideStep = 70 * walkStep / 100;
		cameraStepX = 1;
		cameraStepY = 1;
		// Six flags indexed by tool id, matching selectedTool and the third byte of tool pickups;
		// reset or loadGame fill them.
		toolUnlocked = new boolean[6];

		try
		{
			loadGame();
		}
		catch (Exception e) {}
	}

	/**
	 * Called after loadLevel. Player, HUD and dialog images load once while playerImage is null.
	 * Enemy images are dropped and reloaded for the new level, and only when it has records of
	 * that kind. friendImage follows the large golems because the released friend is drawn from
	 * it. The first failing load skips the rest, leaving those images null.
	 */
	private void loadImages()
	{
		batImage = null;
		stoneImage = null;
		golemImage = null;
		largeGolemImage = null;
		wormImage = null;
		friendImage = null;

		try
		{
			if (playerImage == null)
			{
				playerImage = Image.createImage("/player.png");
				spriteImage = Image.createImage("/sprite.png");
				targetImage = Image.createImage("/target.png");
				yoyoImage = Image.createImage("/yoyos.png");
				dlgYozoImage = Image.createImage("/dlgyozo.png");
				dlgFriendImage = Image.createImage("/dlgfriend.png");
				dlgGolemImage = Image.createImage("/dlglargegolem.png");
			}

			if (batImage == null && bats.length > 0)
			{
				batImage = Image.createImage("/bat.png");
			}

			if (stoneImage == null && stones.length > 0)
			{
				stoneImage = Image.createImage("/stone.png");
			}

			if (golemImage == null && golems.length > 0)
			{
				golemImage = Image.createImage("/golem.png");
			}

			if (largeGolemImage == null && largeGolems.length > 0)
			{
				largeGolemImage = Image.createImage("/largegolem.png");
			}

			if (wormImage == null && worms.length > 0)
			{
				wormImage = Image.createImage("/worm.png");
			}

			if (friendImage == null && largeGolems.length > 0)
			{
				friendImage = Image.createImage("/friend.png");
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Drops the level arrays and every image field so the memory can be reclaimed. loadLevel and
	 * loadImages must run again before the game can be drawn.
	 */
	private void releaseResources()
	{
		map.clear();
		physics.clear();
		exits = null;
		bats = null;
		stones = null;
		golems = null;
		largeGolems = null;
		worms = null;
		triggers = null;
		bridges = null;
		spawnRecords = null;
		rainZones = null;
		animatedTiles = null;
		cycleTiles = null;
		flipTiles = null;
		rewards = null;
		tileImages = null;
		targetImage = null;
		spriteImage = null;
		playerImage = null;
		batImage = null;
		stoneImage = null;
		golemImage = null;
		largeGolemImage = null;
		wormImage = null;
		friendImage = null;
		yoyoImage = null;
		dlgYozoImage = null;
		dlgFriendImage = null;
		dlgGolemImage = null;
	}

	/**
	 * During a dialog a key turns the page once dialogTimer is below -300, moving to the next
	 * reward line or back to play. Otherwise the key is recorded for cheat codes, sets held-key
	 * bits and request flags, cycles tools with '*' and '#', and refreshes the input axes.
	 */
	public void handleKeyDown(int keyCode, int gameAction)
	{
		if (state == 6 && dialogTimer < -300)
		{
			// Restarts the 300 ms wait for the new page.
			dialogTimer = -1;

			// nextPage returning false means the current text has no pages left.
			if (!dialog.nextPage())
			{
				--rewardCount;

				if (rewardCount > 0)
				{
					// Lines already shown are count - rewardCount. For an entry with 3 lines, once
					// rewardCount drops to 2 this gives rewardIndex + 2 + 1 * 2, the second text
					// id and speaker pair.
					int entry = rewardIndex + 2 + (rewards[rewardIndex + 1] - rewardCount) * 2;
					dialogId = rewards[entry];
					dialogSpeaker = rewards[entry + 1];
					dialog.setText(GameMIDlet.getGameText(dialogId));
				}
				else
				{
					// No lines left, so play resumes.
					state = 1;
				}
			}
		}
		else
		{
			int previousTool = 0;
			// keyCode - KEY_NUM0 maps '0'..'9' to 0..9. '*' and '#' give -6 and -13, which match no
			// code digit.
			keySequence[keySequencePos] = keyCode - KEY_NUM0;

			// compare the most recent digits against each cheat code, newest digit last
			for (int cheatIndex = 0; cheatIndex < cheatCodes.length; ++cheatIndex)
			{
				boolean matched = true;
				int sequenceIndex = keySequencePos;

				for (int codeIndex = cheatCodes[cheatIndex].length - 1; codeIndex >= 0; --codeIndex)
				{
					if (cheatCodes[cheatIndex][codeIndex] != keySequence[sequenceIndex])
					{
						matched = false;

						break;
					}

					// Walks backward through the ring, wrapping at 0. Codes up to 32 digits fit,
					// and the longest here has 23.
					if (--sequenceIndex < 0)
					{
						sequenceIndex = keySequence.length - 1;
					}
				}

				if (matched)
				{
					switch (cheatIndex)
					{
						// Index 0 turns on god mode, 1 and 2 unlock and select tools 2 and 1, and
						// 3 to 5 raise hitPower and maxHealth (each up to 8) and health. Index 6
						// has no case, so matching it changes nothing.
						case 0:

							godMode = true;

							break;

						case 1:

							selectedTool = 2;
							toolUnlocked[2] = true;

							break;

						case 2:

							selectedTool = 1;
							toolUnlocked[1] = true;

							break;

						case 3:

							if (hitPower < 8)
							{
								++hitPower;
							}

							break;

						case 4:

							if (maxHealth < 8)
							{
								++maxHealth;
							}

							break;

						case 5:

							if (health < maxHealth)
							{
								++health;
							}
					}

					// Stops at the first matching code.
					break;
				}
			}

			// Steps on and wraps, keeping the position in 0..31.
			keySequencePos = (keySequencePos + 1) % keySequence.length;

			// Digit keys are tested before game actions, so a key that maps to both takes its
			// digit meaning.
			if (keyCode == '2')
			{
				keysHeld |= 0x2;
			}
			else if (keyCode == '6')
			{
				keysHeld |= 0x10;
			}
			else if (keyCode == '4')
			{
				keysHeld |= 0x8;
			}
			else if (keyCode == '3')
			{
				keysHeld |= 0x40;
			}
			else if (keyCode == '1')
			{
				keysHeld |= 0x80;
			}
			else if (keyCode == '8')
			{
				// Down requests use of an exit, but only while health is above 0. The held bit
				// also drives dropping through platforms.
				if (health > 0)
				{
					useRequested = true;
				}

				keysHeld |= 0x4;
			}
			else if (keyCode == '5')
			{
				// Fire queues one throw; the next playing step of updateGame consumes the request.
				throwRequested = true;
				keysHeld |= 0x20;
			}
			else if (keyCode == '*')
			{
				previousTool = selectedTool;
				int toolCount = toolUnlocked.length;

				// Steps backward through the tools to the previous unlocked one, at most toolCount
				// times, so it can land back on the current tool. reset unlocks tool 0.
				// Leaving tool 2 puts the player into the falling action 6.
				for (int step = 0; step < toolCount; ++step)
				{
					--selectedTool;

					if (selectedTool < 0)
					{
						selectedTool = toolCount - 1;
					}

					if (toolUnlocked[selectedTool])
					{
						if (previousTool != selectedTool && previousTool == 2)
						{
							playerAction = 6;
						}

						break;
					}
				}
			}
			else if (keyCode == '#')
			{
				// Forward counterpart of the '*' loop: next unlocked tool, wrapping to 0.
				previousTool = selectedTool;
				int toolCount = toolUnlocked.length;

				for (int step = 0; step < toolCount; ++step)
				{
					++selectedTool;

					if (selectedTool >= toolCount)
					{
						selectedTool = 0;
					}

					if (toolUnlocked[selectedTool])
					{
						if (previousTool != selectedTool && previousTool == 2)
						{
							playerAction = 6;
						}

						break;
					}
				}
			}
			else if (gameAction == UP)
			{
				keysHeld |= 0x2;
			}
			else if (gameAction == RIGHT)
			{
				keysHeld |= 0x10;
			}
			else if (gameAction == LEFT)
			{
				keysHeld |= 0x8;
			}
			else if (gameAction == DOWN)
			{
				if (health > 0)
				{
					useRequested = true;
				}

				keysHeld |= 0x4;
			}
			else if (gameAction == FIRE)
			{
				throwRequested = true;
				keysHeld |= 0x20;
			}

			// The axes are rebuilt after every bit change so updateGame sees the new direction.
			updateInputDirection();
		}
	}

	/**
	 * inputVertical is the up/down axis (-1 up, 1 down) and inputHorizontal the left/right axis
	 * (-1 left, 1 right). Diagonals are checked first, so up-right wins over plain up, and up wins
	 * over down.
	 */
	private void updateInputDirection()
	{
		inputHorizontal = 0;
		inputVertical = 0;

		// Key 3 (0x40) and key 1 (0x80) give a diagonal on their own; up plus a side key gives the
		// same diagonal.
		if ((keysHeld & 0x2) != 0 && (keysHeld & 0x10) != 0 || (keysHeld & 0x40) != 0)
		{
			inputHorizontal = 1;
			inputVertical = -1;
		}
		else if ((keysHeld & 0x2) != 0 && (keysHeld & 0x8) != 0 || (keysHeld & 0x80) != 0)
		{
			inputHorizontal = -1;
			inputVertical = -1;
		}
		else if ((keysHeld & 0x2) != 0)
		{
			inputVertical = -1;
		}
		else if ((keysHeld & 0x4) != 0)
		{
			inputVertical = 1;
		}
		else if ((keysHeld & 0x8) != 0)
		{
			inputHorizontal = -1;
		}
		else if ((keysHeld & 0x10) != 0)
		{
			inputHorizontal = 1;
		}
	}

	/**
	 * Clears the bit that handleKeyDown set, then rebuilds the direction from the bits still held.
	 */
	public void handleKeyUp(int keyCode, int gameAction)
	{
		if (keyCode == '2')
		{
			keysHeld &= ~0x2;
		}
		else if (keyCode == '6')
		{
			keysHeld &= ~0x10;
		}
		else if (keyCode == '4')
		{
			keysHeld &= ~0x8;
		}
		else if (keyCode == '3')
		{
			keysHeld &= ~0x40;
		}
		else if (keyCode == '1')
		{
			keysHeld &= ~0x80;
		}
		else if (keyCode == '8')
		{
			keysHeld &= ~0x4;
		}
		else if (keyCode == '5')
		{
			keysHeld &= ~0x20;
		}
		else if (gameAction == UP)
		{
			keysHeld &= ~0x2;
		}
		else if (gameAction == RIGHT)
		{
			keysHeld &= ~0x10;
		}
		else if (gameAction == LEFT)
		{
			keysHeld &= ~0x8;
		}
		else if (gameAction == DOWN)
		{
			keysHeld &= ~0x4;
		}
		else if (gameAction == FIRE)
		{
			keysHeld &= ~0x20;
		}

		updateInputDirection();
	}

	/**
	 * Starts a new game. Pickup arrays are dropped so loadLevel reads fresh ones, and stats and
	 * tools return to their starting values. savedTile -1 uses level 0's own start tile, and level
	 * 0 is queued to play.
	 */
	public void reset()
	{
		firstLaunch = false;
		finished = false;
		playing = true;
		levelIndex = 0;
		savedTileX = -1;
		savedTileY = -1;
		heartPickups = null;
		keyPickups = null;
		maxHealthPickups = null;
		toolPickups = null;
		maxHealth = 5;
		hitPower = 1;
		toolUnlocked[0] = true;
		toolUnlocked[1] = false;
		toolUnlocked[2] = false;
		toolUnlocked[3] = false;
		toolUnlocked[4] = false;
		toolUnlocked[5] = false;
		health = maxHealth;
		selectedTool = 0;
		keysHeld = 0;
		queueLevel(levelIndex, 1);
		super.reset();
	}

	/**
	 * Clears held keys so a key released while paused cannot stay held. On the first launch or
	 * after a game over the current level is reloaded with full health. Otherwise play continues
	 * where it stopped.
	 */
	public void resume()
	{
		keysHeld = 0;
		inputHorizontal = 0;
		inputVertical = 0;

		if (firstLaunch || state == 2)
		{
			firstLaunch = false;
			finished = false;
			playing = true;
			health = maxHealth;
			selectedTool = 0;
			queueLevel(levelIndex, 1);
		}

		super.resume();
	}

	/**
	 * Loading happens later in update state 0, which shows the title text for at least one step
	 * first.
	 */
	private void queueLevel(int level, int stateAfterLoad)
	{
		state = 0;
		stateTicks = 0;
		nextState = stateAfterLoad;
		pendingLevel = level;
	}

	/**
	 * Reads /level.bin from the start each time. Tile flags, wave offsets and pickup lists are
	 * read once and skipped afterwards. Then the chosen level's map, start tile, exits, enemies,
	 * rewards, triggers, bridges and rain zones are read. Special tiles are indexed for animation,
	 * and the camera is centred on the player and clamped to the map.
	 */
	private void loadLevel(int level)
	{
		exits = null;
		bats = null;
		stones = null;
		golems = null;
		largeGolems = null;
		worms = null;
		triggers = null;
		bridges = null;
		spawnRecords = null;
		rainZones = null;
		animatedTiles = null;
		cycleTiles = null;
		flipTiles = null;
		rewards = null;
		map.clear();
		physics.clear();
		DataInputStream stream = null;

		try
		{
			stream = new DataInputStream(getClass().getResourceAsStream("/level.bin"));
			byte tileTypeCount = stream.readByte();

			// Tile flags are kept between levels and read again only when the type count changes.
			if (tileWalkable == null || tileWalkable.length != tileTypeCount)
			{
				tileWalkable = new byte[tileTypeCount];
				tileSolid = new byte[tileTypeCount];

				for (int tileType = 0; tileType < tileTypeCount; ++tileType)
				{
					tileWalkable[tileType] = stream.readByte();

					if (tileWalkable[tileType] == 1)
					{
						tileSolid[tileType] = 1;
					}
					else
					{
						tileSolid[tileType] = 0;
					}
				}
			}
			else
			{
				stream.skip(tileTypeCount);
			}

			byte waveCount = stream.readByte();

			// Read once. cellWidth / 24 leaves the values unchanged with the 24 set in init.
			if (waveOffsets == null)
			{
				waveOffsets = new byte[waveCount];

				for (int wave = 0; wave < waveOffsets.length; ++wave)
				{
					int offset = stream.readByte() * cellWidth / 24;
					waveOffsets[wave] = (byte) offset;
				}
			}
			else
			{
				stream.skip(waveCount);
			}

			levelCount = stream.readByte();
			short pickupDataSize = stream.readShort();

			// Pickups are read only while no pickup state is in memory. Otherwise the saved or
			// collected state is kept, and the block is skipped by its stored size.
			if (heartPickups == null)
			{
				heartPickups = new byte[levelCount][];
				keyPickups = new byte[levelCount][];
				maxHealthPickups = new byte[levelCount][];
				toolPickups = new byte[levelCount][];

				for (int levelNo = 0; levelNo < levelCount; ++levelNo)
				{
					// Counts are numbers of pickups. Each loop reads the next list's count when it
					// finishes, so the order per level is hearts, keys, max-health, then tools.
					int count = stream.readByte() * 2;
					heartPickups[levelNo] = new byte[count];
					int pos = 0;

					while (true)
					{
						if (pos >= count)
						{
							count = stream.readByte() * 2;
							keyPickups[levelNo] = new byte[count];
							pos = 0;

							break;
						}

						heartPickups[levelNo][pos] = stream.readByte();
						heartPickups[levelNo][pos + 1] = stream.readByte();
						pos += 2;
					}

					while (true)
					{
						if (pos >= count)
						{
							count = stream.readByte() * 2;
							maxHealthPickups[levelNo] = new byte[count];
							pos = 0;

							break;
						}

						keyPickups[levelNo][pos] = stream.readByte();
						keyPickups[levelNo][pos + 1] = stream.readByte();
						pos += 2;
					}

					while (true)
					{
						if (pos >= count)
						{
							count = stream.readByte() * 3;
							toolPickups[levelNo] = new byte[count];
							pos = 0;

							break;
						}

						maxHealthPickups[levelNo][pos] = stream.readByte();
						maxHealthPickups[levelNo][pos + 1] = stream.readByte();
						pos += 2;
					}

					while (true)
					{
						if (pos >= count)
						{
							break;
						}

						toolPickups[levelNo][pos] = stream.readByte();
						toolPickups[levelNo][pos + 1] = stream.readByte();
						toolPickups[levelNo][pos + 2] = stream.readByte();
						pos += 3;
					}
				}
			}
			else
			{
				stream.skip(pickupDataSize);
			}

			// skip the offset table and the data of the preceding levels
			if (level != 0)
			{
				// The table holds levelCount - 1 shorts, and the entry read for level n gives the
				// bytes from just after it to level n's data. With 3 levels, level 2 skips 2
				// bytes, reads the second entry and skips that many bytes, covering levels 0 and
				// 1.
				stream.skip((level - 1) * 2);
				stream.skip(stream.readShort());
			}
			else
			{
				// Level 0's data follows the whole table directly.
				stream.skip((levelCount - 1) * 2);
			}

			map.configure(tileImages, 12, 12);
			map.load(stream);
			// Tile to sixteenths of a pixel: tile (3, 5) gives x 3 * 12 << 4 = 576 and y 960, the
			// tile's top-left corner, which becomes the player's bottom-left.
			playerX = stream.readByte() * 12 << 4;
			playerY = stream.readByte() * 12 << 4;

			if (savedTileX != -1)
			{
				playerX = savedTileX * 12 << 4;
				playerY = savedTileY * 12 << 4;
			}

			exits = new byte[stream.readByte() * 5];

			for (int pos = 0; pos < exits.length; pos += 5)
			{
				exits[pos] = stream.readByte();
				exits[pos + 1] = stream.readByte();
				exits[pos + 2] = stream.readByte();
				exits[pos + 3] = stream.readByte();
				exits[pos + 4] = stream.readByte();
			}

			// Bats start dormant with 1 health. Only their home tile is stored here, and
			// updateBats places them when that tile nears the view.
			bats = new short[batStride * stream.readByte()];

			for (int pos = 0; pos < bats.length; pos += batStride)
			{
				bats[pos] = 0;
				bats[pos + 4] = 1;
				bats[pos + 7] = stream.readByte();
				bats[pos + 8] = stream.readByte();
			}

			// Stones, golems and large golems start dormant with 2, 3 and 30 health at their tile
			// positions.
			stones = new short[stream.readByte() * stoneStride];

			for (int pos = 0; pos < stones.length; pos += stoneStride)
			{
				stones[pos] = 0;
				stones[pos + 4] = 2;
				stones[pos + 1] = (short) (stream.readByte() * 12 << 4);
				stones[pos + 2] = (short) (stream.readByte() * 12 << 4);
			}

			golems = new short[stream.readByte() * golemStride];

			for (int pos = 0; pos < golems.length; pos += golemStride)
			{
				golems[pos] = 0;
				golems[pos + 4] = 3;
				golems[pos + 1] = (short) (stream.readByte() * 12 << 4);
				golems[pos + 2] = (short) (stream.readByte() * 12 << 4);
			}

			largeGolems = new short[largeGolemStride * stream.readByte()];

			for (int pos = 0; pos < largeGolems.length; pos += largeGolemStride)
			{
				largeGolems[pos] = 0;
				largeGolems[pos + 4] = 30;
				largeGolems[pos + 1] = (short) (stream.readByte() * 12 << 4);
				largeGolems[pos + 2] = (short) (stream.readByte() * 12 << 4);
				// Friend flag, reward entry number and trigger offset, used by the defeat sequence
				// in updateLargeGolems.
				largeGolems[pos + 10] = stream.readByte();
				largeGolems[pos + 11] = stream.readByte();
				largeGolems[pos + 12] = stream.readByte();
			}

			worms = new short[wormStride * stream.readByte()];

			for (int pos = 0; pos < worms.length; pos += wormStride)
			{
				worms[pos] = 0;
				worms[pos + 1] = (short) (stream.readByte() * 12 << 4);
				worms[pos + 2] = (short) (stream.readByte() * 12 << 4);
			}

			// A fixed pool of eight rain records, all idle.
			spawnRecords = new short[8 * spawnStride];

			for (int pos = 0; pos < spawnRecords.length; pos += spawnStride)
			{
				spawnRecords[pos] = 0;
			}

			// Per-level state is reset so nothing from the previous level carries over;
			// playerFrame 5 faces right.
			rainState = 0;
			shakeX = 0;
			shakeY = 0;
			holdRain = false;
			rainTimer = 0;
			dialogText = null;
			dialogTextTicks = 0;
			slingState = 0;
			throwRequested = false;
			idleTicks = 0;
			tokenIndex = 0;
			verticalSpeed = 0;
			airFrames = 0;
			playerFrame = 5;
			gameOverTimer = 0;
			jumping = false;
			inputHorizontal = 0;
			inputVertical = 0;
			playerAction = 0;
			invulnTicks = 0;
			useRequested = false;
			int columns = map.getColumns();
			// The reward block size is the difference of two stored bytes.
			byte rewardBase = stream.readByte();
			rewards = new short[stream.readByte() - rewardBase];

			// reward entry: tile index, line count, then (text id, speaker) per line
			for (int rewardPos = 0; rewardPos < rewards.length; rewardPos += 2 + rewards[rewardPos + 1] * 2)
			{
				byte tileX = stream.readByte();
				byte tileY = stream.readByte();
				rewards[rewardPos] = (short) (tileX + tileY * columns);
				rewards[rewardPos + 1] = stream.readByte();

				for (int line = 0; line < rewards[rewardPos + 1]; ++line)
				{
					rewards[rewardPos + 2 + line * 2] = stream.readByte();
					rewards[rewardPos + 2 + line * 2 + 1] = stream.readByte();
				}

				// Entries with a negative coordinate place no token tile, but can still be opened
				// by entry number, as the large golem does.
				if (tileX >= 0 && tileY >= 0)
				{
					map.setTile(tileX, tileY, (byte) 36);
				}
			}

			byte triggerBase = stream.readByte();
			// Here the block size is the sum of the two stored bytes.
			triggers = new byte[stream.readByte() + triggerBase];

			// trigger entry: cooldown, tile x, tile y, bridge count, bridge indices
			for (int triggerPos = 0; triggerPos < triggers.length; triggerPos += 4 + triggers[triggerPos + 3])
			{
				byte tileX = stream.readByte();
				byte tileY = stream.readByte();
				byte bridgeCount = stream.readByte();
				triggers[triggerPos] = 0;
				triggers[triggerPos + 1] = tileX;
				triggers[triggerPos + 2] = tileY;
				triggers[triggerPos + 3] = bridgeCount;

				for (int bridge = 0; bridge < bridgeCount; ++bridge)
				{
					triggers[triggerPos + 4 + bridge] = stream.readByte();
				}

				// Plates with a negative coordinate get no tile and are skipped by aiming and
				// drawing, but pressPlate can still toggle their bridges.
				if (tileX >= 0 && tileY >= 0)
				{
					map.setTile(tileX, tileY, (byte) 32);
				}
			}

			bridges = new byte[stream.readByte() * 6];

			for (int bridgePos = 0; bridgePos < bridges.length; bridgePos += 6)
			{
				byte closed = stream.readByte();
				byte left = stream.readByte();
				byte top = stream.readByte();
				byte width = stream.readByte();
				byte height = stream.readByte();
				bridges[bridgePos] = closed;
				bridges[bridgePos + 1] = left;
				bridges[bridgePos + 2] = top;
				bridges[bridgePos + 3] = width;
				bridges[bridgePos + 4] = height;

				// An open bridge (flag 0) starts at value 60 and tile 30, a closed one at 54 and
				// tile 27; updateBridges animates between them.
				if (closed == 0)
				{
					bridges[bridgePos + 5] = 60;
				}
				else
				{
					bridges[bridgePos + 5] = 54;
				}

				for (int column = left; column < left + width; ++column)
				{
					for (int row = top; row < top + height; ++row)
					{
						if (closed == 0)
						{
							map.setTile(column, row, (byte) 30);
						}
						else
						{
							map.setTile(column, row, (byte) 27);
						}
					}
				}
			}

			rainZonesInverted = stream.readBoolean();
			rainZones = new byte[stream.readByte() * zoneStride];

			for (int pos = 0; pos < rainZones.length; pos += zoneStride)
			{
				rainZones[pos + 0] = stream.readByte();
				rainZones[pos + 1] = stream.readByte();
				rainZones[pos + 2] = stream.readByte();
				rainZones[pos + 3] = stream.readByte();
			}

			// Two passes: first count the special tiles, then fill arrays of exactly that size.
			byte[] tiles = map.getTiles();
			int animatedCount = 0;
			int cycleCount = 0;
			int flipCount = 0;

			for (int tileIndex = 0; tileIndex < tiles.length; ++tileIndex)
			{
				switch (tiles[tileIndex])
				{
					case 13:
					case 14:
					case 15:

						++cycleCount;

						break;

					case 33:
					case 34:
					case 35:

						++animatedCount;

						break;

					case 41:
					case 42:

						++flipCount;
				}
			}

			animatedTiles = new short[animatedCount * 3];
			int animatedPos = 0;
			cycleTiles = new short[cycleCount];
			int cyclePos = 0;
			flipTiles = new short[flipCount];
			int flipPos = 0;

			for (int tileIndex = 0; tileIndex < tiles.length; ++tileIndex)
			{
				switch (tiles[tileIndex])
				{
					case 13:
					case 14:
					case 15:

						cycleTiles[cyclePos] = (short) tileIndex;
						++cyclePos;

						break;

					case 33:
					case 34:
					case 35:

						animatedTiles[animatedPos * 3] = (short) tileIndex;
						animatedTiles[animatedPos * 3 + 1] = 0;
						// Phase 0 and resting speed 16; walking over the tile raises the speed to
						// 64.
						animatedTiles[animatedPos * 3 + 2] = 16;
						++animatedPos;

						break;

					case 41:
					case 42:

						flipTiles[flipPos] = (short) tileIndex;
						++flipPos;
				}
			}

			physics.setMap(map.getTiles(), map.getColumns(), map.getRows(), 12, 12, tileWalkable);
			clampX = false;
			clampY = false;
			// Camera distances in pixels; see clampCamera.
			marginX = 62;
			marginY = 62;
			safeX = 62;
			safeY = 61;
			physics.setShift(4);
			// Centres the view on the player's pixel x + 5 (half the 11-pixel width), then clamps
			// it. A 40-column map gives maxCameraX 40 * 12 - 128 = 352, and a map narrower than
			// the view pins the camera at 0.
			cameraX = (playerX >> 4) + 5 - marginX;
			cameraY = (playerY >> 4) - getHeight() / 2;
			minCameraY = 0;
			maxCameraY = map.getRows() * 12 - 127;

			if (maxCameraY < 0)
			{
				maxCameraY = 0;
			}

			minCameraX = 0;
			maxCameraX = map.getColumns() * 12 - 128;

			if (maxCameraX < 0)
			{
				maxCameraX = 0;
			}

			if (cameraX < minCameraX)
			{
				cameraX = minCameraX;
			}

			if (cameraX > maxCameraX)
			{
				cameraX = maxCameraX;
			}

			if (cameraY < minCameraY)
			{
				cameraY = minCameraY;
			}

			if (cameraY > maxCameraY)
			{
				cameraY = maxCameraY;
			}
		}
		catch (Exception e) {}
		finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}

				stream = null;
			}
			catch (Exception e) {}
		}

		// 40 is above the 20 ms step length, so the next update runs a step at once.
		frameAccum = 40;
	}

	/**
	 * Saves progress; failures are ignored.
	 */
	public void release()
	{
		try
		{
			saveGame();
		}
		catch (Exception e) {}
	}

	/**
	 * With progress past level 0, isPlaying keeps reporting a game in progress after stopping. The
	 * level data and images are freed.
	 */
	public void stop()
	{
		if (levelIndex > 0)
		{
			playing = true;
			finished = false;
		}

		releaseResources();
		super.stop();
	}

	/**
	 * Plays the hurt sound and grants 2000 ms of invulnerability; god mode keeps health unchanged.
	 * Reaching 0 health switches to game over, ends play and saves progress.
	 */
	private void onHit()
	{
		SoundPlayer.playHurt();
		invulnTicks = 100 * 20;

		if (!godMode)
		{
			--health;
		}

		if (health == 0)
		{
			gameOverTimer = 0;
			state = 2;
			playing = false;
			saveGame();
		}
	}

	/**
	 * Finds the plate nearest a point on the side given by direction (positive is right, negative
	 * is left), scored in tiles as |dx| + |dy|. Plates level with the point count on both sides.
	 * Returns the trigger's offset or -1, and ties keep the earlier plate.
	 */
	private int findNearestPlate(int x, int y, int direction)
	{
		int bestIndex = -1;
		int bestDistance = 16777215;
		// Sixteenths to tiles: x / 12 >> 4 equals x / 192 for non-negative x, so x 1920 is tile
		// 10.
		int tileX = x / 12 >> 4;
		int tileY = y / 12 >> 4;

		for (int pos = 0; pos < triggers.length; pos += 4 + triggers[pos + 3])
		{
			if (triggers[pos + 1] >= 0)
			{
				int distX = triggers[pos + 1] - tileX;
				int distY = triggers[pos + 2] - tileY;

				if (distY < 0)
				{
					distY = -distY;
				}

				if (direction > 0 && distX > -1)
				{
					if (bestDistance > distX + distY)
					{
						bestDistance = distX + distY;
						bestIndex = pos;
					}
				}
				else if (direction < 0 && distX < 1)
				{
					if (bestDistance > -distX + distY)
					{
						bestDistance = -distX + distY;
						bestIndex = pos;
					}
				}
			}
		}

		return bestIndex;
	}

	/**
	 * Same search over active enemy records (state above 0), measured in sixteenths. Records up to
	 * 10 sixteenths behind the point are accepted. Returns the record offset or -1.
	 */
	private int findNearestSprite(short[] records, int stride, int x, int y, int direction)
	{
		int bestIndex = -1;
		int bestDistance = 16777215;

		for (int pos = 0; pos < records.length; pos += stride)
		{
			if (records[pos] > 0)
			{
				int distX = records[pos + 1] - x;
				int distY = records[pos + 2] - y;

				if (distY < 0)
				{
					distY = -distY;
				}

				if (direction > 0 && distX > -10)
				{
					if (bestDistance > distX + distY)
					{
						bestDistance = distX + distY;
						bestIndex = pos;
					}
				}
				else if (direction < 0 && distX < 10)
				{
					if (bestDistance > -distX + distY)
					{
						bestDistance = -distX + distY;
						bestIndex = pos;
					}
				}
			}
		}

		return bestIndex;
	}

	/**
	 * Steps each moving bridge one value per call, toward 60 when open or 54 when closed, and
	 * redraws its rectangle with tile value >> 1. 54 and 55 give 27, 56 and 57 give 28, 58 and 59
	 * give 29, and 60 gives 30. A full change takes six steps, and pressPlate can reverse one
	 * midway.
	 */
	private void updateBridges()
	{
		for (int pos = 0; pos < bridges.length; pos += 6)
		{
			int direction = 0;

			if (bridges[pos] == 0 && bridges[pos + 5] != 60)
			{
				direction = 1;
			}
			else if (bridges[pos] == 1 && bridges[pos + 5] != 54)
			{
				direction = -1;
			}

			if (direction != 0)
			{
				bridges[pos + 5] += direction;
				byte tile = (byte) (bridges[pos + 5] >> 1);
				byte left = bridges[pos + 1];
				byte top = bridges[pos + 2];
				byte width = bridges[pos + 3];
				byte height = bridges[pos + 4];

				for (int column = left; column < left + width; ++column)
				{
					for (int row = top; row < top + height; ++row)
					{
						map.setTile(column, row, tile);
					}
				}
			}
		}
	}

	/**
	 * Counts every plate's cooldown down by one per step. A plate is pressed when the yoyo, in
	 * flight toward a plate target, is over its tile and the cooldown is 0.
	 */
	private void updateTriggers()
	{
		// The yoyo box centre used by the hit tests, converted to tiles.
		int tileX = (yoyoX + 80) / 12 >> 4;
		int tileY = (yoyoY - 64) / 12 >> 4;

		for (int pos = 0; pos < triggers.length; pos += triggers[pos + 3] + 4)
		{
			if (triggers[pos] > 0)
			{
				--triggers[pos];
			}

			if (slingTargetType == 1 && (slingState == 1 || slingState == 2) && triggers[pos] <= 0 && tileX == triggers[pos + 1] && tileY == triggers[pos + 2])
			{
				// pressPlate sets the cooldown to 20, so a yoyo still over the plate cannot toggle
				// it again for 20 steps.
				pressPlate(pos);
			}
		}
	}

	/**
	 * Moves the yoyo (yoyoX/Y) toward its target at yoyoSpeed on the longer axis and
	 * proportionally on the shorter one. For example, dx 300 and dy 100 at speed 138 give steps of
	 * 138 and 46. Zero distances become 1 so the division never divides by 0.
	 */
	private void updateYoyo()
	{
		// Player centre: half of the 176 by 288 box.
		int playerCenterX = playerX + 80;
		int playerCenterY = playerY - 144;

		if (slingState == 1 || slingState == 2)
		{
			int distX = yoyoTargetX - yoyoX;
			int distY = yoyoTargetY - yoyoY;

			if (distX < 0)
			{
				distX = -distX;
			}

			if (distY < 0)
			{
				distY = -distY;
			}

			if (distX == 0)
			{
				distX = 1;
			}

			if (distY == 0)
			{
				distY = 1;
			}

			int stepX;
			int stepY;

			if (distX < distY)
			{
				stepX = yoyoSpeed * distX / distY;
				stepY = yoyoSpeed;
			}
			else
			{
				stepY = yoyoSpeed * distY / distX;
				stepX = yoyoSpeed;
			}

			if (yoyoTargetX > yoyoX)
			{
				yoyoX += stepX;

				if (yoyoX > yoyoTargetX)
				{
					yoyoX = yoyoTargetX;
				}
			}
			else if (yoyoTargetX < yoyoX)
			{
				yoyoX -= stepX;

				if (yoyoX < yoyoTargetX)
				{
					yoyoX = yoyoTargetX;
				}
			}

			if (yoyoTargetY > yoyoY)
			{
				yoyoY += stepY;

				if (yoyoY > yoyoTargetY)
				{
					yoyoY = yoyoTargetY;
				}
			}
			else if (yoyoTargetY < yoyoY)
			{
				yoyoY -= stepY;

				if (yoyoY < yoyoTargetY)
				{
					yoyoY = yoyoTargetY;
				}
			}

			// The budget drops by stepX + stepY every step, even when the move is cut short at the
			// target. At speed 138 an outward throw lasts at most 7 steps: 6 steps use 828 of 912
			// and the seventh goes below 0.
			if (slingState == 1)
			{
				slingRemaining -= stepX + stepY;

				// follow the moving target while the yoyo flies out
				switch (slingTargetType)
				{
					case 2:

						// These offsets match the aim points in aimYoyo, so the yoyo keeps homing
						// on the same spot of a moving target.
						yoyoTargetX = bats[slingTargetIndex + 1] + 80 - 80;
						yoyoTargetY = bats[slingTargetIndex + 2] - 64 + 64;

						break;

					case 3:

						yoyoTargetX = stones[slingTargetIndex + 1] + 80 - 80;
						yoyoTargetY = stones[slingTargetIndex + 2] - 96 + 64;

						break;

					case 4:

						yoyoTargetX = golems[slingTargetIndex + 1] + 96 - 80;
						yoyoTargetY = golems[slingTargetIndex + 2] - 96 + 64;

						break;

					case 5:

						yoyoTargetX = largeGolems[slingTargetIndex + 1] + 224 - 80;
						yoyoTargetY = largeGolems[slingTargetIndex + 2] - 176 + 64;
				}

				if (slingRemaining < 0)
				{
					yoyoSpeed = maxYoyoSpeed;
					slingState = 2;
				}
			}
			else if (slingState == 2)
			{
				// Back toward the rest point used by aimYoyo.
				yoyoTargetX = playerCenterX - 80;
				yoyoTargetY = playerCenterY + 64;

				if (yoyoSpeed > maxYoyoSpeed)
				{
					yoyoSpeed = maxYoyoSpeed;
				}

				int offsetX = yoyoX - yoyoTargetX;
				int offsetY = yoyoY - yoyoTargetY;
				// Returning ends within 32 * 24 >> 4 = 48 units (3 px) of the player on both axes,
				// or once yoyoSpeed is below 16.
				int reachX = 32 * cellWidth >> 4;
				int reachY = 32 * cellHeight >> 4;

				if (yoyoSpeed < 16 || offsetX < reachX && offsetX > -reachX && offsetY < reachY && offsetY > -reachY)
				{
					slingState = 0;
				}
			}
		}
	}

	/**
	 * One playing step for the player. Rain, bridges, plates and the yoyo update first, and the
	 * yoyo is re-aimed while idle. Input then picks an action, gravity and tile collision move the
	 * player, and the tile reached decides pickups, rewards, exits and hazards.
	 */
	private void updateGame(int elapsed, int totalElapsed)
	{
		++tick;
		updateRainZones();
		updateSpawns(elapsed);
		updateBridges();
		updateTriggers();
		updateYoyo();

		// Re-aiming while idle keeps the target marker on the nearest target as things move.
		if (slingState != 1 && slingState != 2)
		{
			aimYoyo();
		}

		if (throwRequested || inputVertical < 0)
		{
			// Tool 0 throws only when the yoyo is idle.
			if (throwRequested && selectedTool == 0 && slingState == 0)
			{
				slingState = 1;
			}
			else if (selectedTool == 2)
			{
				// Tool 2: fire drops back to tool 0 and throws, falling if not standing. Up enters
				// action 7 or 8 according to facing.
				if (throwRequested)
				{
					selectedTool = 0;
					slingState = 1;

					if (playerAction != 0)
					{
						playerAction = 6;
					}
				}

				if (inputVertical < 0 && playerAction != 6)
				{
					if (playerFrame < 5)
					{
						playerAction = 7;
					}
					else
					{
						playerAction = 8;
					}
				}
			}
			else if (selectedTool == 1 && throwRequested)
			{
				// Tool 1 also switches back to tool 0 on fire.
				selectedTool = 0;
				slingState = 1;
			}

			// A press is consumed here even when nothing was thrown.
			throwRequested = false;
		}

		int action = playerAction;
		invulnTicks -= elapsed;

		// Jumps start only from standing or walking and with no vertical speed. With tool 1,
		// jumpSpeed -149 becomes -149 * 165 / 100 = -245.
		if (action == 0 || action == 1 || action == 2)
		{
			if (inputVertical < 0 && inputHorizontal < 0 && verticalSpeed == 0)
			{
				action = 3;
				jumping = true;
				verticalSpeed = jumpSpeed;
				airFrames = 0;

				if (selectedTool == 1)
				{
					verticalSpeed = verticalSpeed * 165 / 100;
				}
			}
			else if (inputVertical < 0 && inputHorizontal > 0 && verticalSpeed == 0)
			{
				action = 5;
				jumping = true;
				verticalSpeed = jumpSpeed;
				airFrames = 0;

				if (selectedTool == 1)
				{
					verticalSpeed = verticalSpeed * 165 / 100;
				}
			}
			else if (inputVertical < 0 && verticalSpeed == 0)
			{
				action = 4;
				verticalSpeed = jumpSpeed;
				airFrames = 0;

				if (selectedTool == 1)
				{
					verticalSpeed = verticalSpeed * 165 / 100;
				}
			}
			else if (inputHorizontal < 0)
			{
				action = 1;
			}
			else if (inputHorizontal > 0)
			{
				action = 2;
			}
			else if (inputHorizontal == 0)
			{
				action = 0;
			}
		}

		// Actions 7 and 8 change only their facing with left or right.
		if (action == 7 || action == 8)
		{
			if (inputHorizontal < 0)
			{
				action = 7;
			}
			else if (inputHorizontal > 0)
			{
				action = 8;
			}
		}

		int moveX = 0;
		int moveY = 0;

		switch (action)
		{
			case 1:

				moveX = -walkStep;

				break;

			case 2:

				moveX = walkStep;

				break;

			case 3:
			case 5:

				if (inputHorizontal < 0 && inputVertical == 0)
				{
					moveX = -walkStep;
					jumping = false;
				}
				else if (inputHorizontal > 0 && inputVertical == 0)
				{
					moveX = walkStep;
					jumping = false;
				}
				else if (jumping)
				{
					if (action == 3)
					{
						moveX -= walkStep;
					}
					else
					{
						moveX = walkStep;
					}
				}

				break;

			case 4:
			case 6:

				if (inputHorizontal < 0)
				{
					moveX = -walkStep;
				}
				else if (inputHorizontal > 0)
				{
					moveX = walkStep;
				}

				break;

			case 7:
			case 8:

				if (inputHorizontal < 0)
				{
					moveX = -sideStep;
				}
				else if (inputHorizontal > 0)
				{
					moveX = sideStep;
				}

				if (inputVertical < 0)
				{
					moveY = -sideStep;
				}
				else if (inputVertical > 0)
				{
					moveY = sideStep;
				}
		}

		// Gravity applies to every action except 7 and 8. A jump starting at -149 becomes -118, is
		// clamped to -60 and moves -60 * 65 / 30 = -130 sixteenths. The fastest fall is likewise
		// 130, about 8 pixels per step.
		if (action != 7 && action != 8)
		{
			verticalSpeed += gravity;
			int fallSpeed;

			if (verticalSpeed < -maxVerticalSpeed)
			{
				fallSpeed = -maxVerticalSpeed;
			}
			else if (verticalSpeed > maxVerticalSpeed)
			{
				fallSpeed = maxVerticalSpeed;
			}
			else
			{
				fallSpeed = verticalSpeed;
			}

			moveY = fallSpeed * 65 / 30;
		}

		// Keeps the box inside the map: x from 0 to the last pixel column, the top at or below 0
		// (hitting it stops upward speed), and the bottom no lower than the last pixel row.
		if (playerX + moveX < 0)
		{
			moveX = -playerX;
		}
		else if (playerX + 176 + moveX > map.getColumns() * 12 - 1 << 4)
		{
			moveX = (map.getColumns() * 12 - 1 << 4) - (playerX + 176);
		}

		if (playerY - 288 + moveY < 0)
		{
			moveY = -(playerY - 288);
			verticalSpeed = 0;
		}
		else if (playerY > map.getRows() * 12 - 1 << 4)
		{
			moveY = (map.getRows() * 12 - 1 << 4) - playerY;
		}

		boolean landed = false;
		int boxWidth = 176;
		int boxHeight = 288;

		// When testMove reports a cut move, a shortened vertical distance means a ceiling when
		// moving up. When moving down it means the ground, which ends any jump, fall or tool-2
		// movement.
		if (physics.testMove(playerX, playerY - boxHeight, boxWidth, boxHeight, moveX, moveY))
		{
			if (moveY != physics.getMoveY())
			{
				if (moveY < 0)
				{
					verticalSpeed = 0;
				}
				else
				{
					landed = true;

					if (action == 6 || action == 3 || action == 4 || action == 5 || action == 7 || action == 8)
					{
						action = 0;
					}

					verticalSpeed = 0;
				}
			}

			moveX = physics.getMoveX();
			moveY = physics.getMoveY();
		}

		// Moving down without landing, from a ground action, means the player walked off a ledge.
		if (!landed && action != 6 && moveY > 0 && action != 3 && action != 4 && action != 5 && action != 8 && action != 7)
		{
			action = 6;
		}

		// Down drops through the floor when neither the tile under the left edge nor the one under
		// the right edge has flag 1. The player is nudged 16 sixteenths (1 pixel) down.
		if (inputVertical > 0 && action != 6 && action != 7 && action != 8)
		{
			int leftColumn = (playerX + moveX >> 4) / 12;
			int rightColumn = ((playerX + moveX >> 4) + 11 - 1) / 12;
			int row = (playerY + moveY >> 4) / 12;
			byte[] tiles = map.getTiles();
			byte leftTile = tiles[leftColumn + row * map.getColumns()];
			byte rightTile = tiles[rightColumn + row * map.getColumns()];

			if (physics.getTileFlags()[leftTile] != 1 && physics.getTileFlags()[rightTile] != 1)
			{
				action = 6;
				moveY += 16;
			}
		}

		// Frames: 2 and 7 stand, 4 and 9 stand with the yoyo out, walking alternates 0/1 or 5/6
		// every 3 ticks, and 3 and 8 are the tool-2 poses.
		switch (action)
		{
			case 0:

				if (playerFrame < 5)
				{
					playerFrame = 2;

					if (slingState != 0)
					{
						playerFrame = 4;
					}
				}
				else
				{
					playerFrame = 7;

					if (slingState != 0)
					{
						playerFrame = 9;
					}
				}

				break;

			case 1:

				playerFrame = 0 + tick / 3 % 2;

				break;

			case 2:

				playerFrame = 5 + tick / 3 % 2;

				break;

			case 3:
			case 5:

				if (inputHorizontal < 0 && inputVertical == 0)
				{
					playerFrame = 0;
				}
				else if (inputHorizontal > 0 && inputVertical == 0)
				{
					playerFrame = 5;
				}
				else if (action == 3)
				{
					playerFrame = 0;
				}
				else
				{
					playerFrame = 5;
				}

				// airFrames counts rising steps and counts down while falling; reaching 0 ends the
				// jump action.
				if (verticalSpeed <= 0)
				{
					++airFrames;
				}
				else
				{
					--airFrames;

					if (airFrames == 0)
					{
						action = 0;
					}
				}

				break;

			case 4:

				if (inputHorizontal < 0)
				{
					playerFrame = 0;
				}
				else if (inputHorizontal > 0)
				{
					playerFrame = 5;
				}
				else if (playerFrame < 5)
				{
					playerFrame = 1;
				}
				else
				{
					playerFrame = 6;
				}

				if (verticalSpeed <= 0)
				{
					++airFrames;
				}
				else
				{
					--airFrames;

					if (airFrames == 0)
					{
						action = 0;
					}
				}

				break;

			case 6:

				if (inputHorizontal < 0)
				{
					playerFrame = 0;
				}
				else if (inputHorizontal > 0)
				{
					playerFrame = 5;
				}
				else if (playerFrame < 5)
				{
					playerFrame = 1;
				}
				else
				{
					playerFrame = 6;
				}

				break;

			case 7:

				playerFrame = 3;

				break;

			case 8:

				playerFrame = 8;
		}

		playerAction = action;
		playerX += moveX;
		playerY += moveY;
		// Finds the tile under the player's centre, at pixel x + 5 and y - 9. For playerX 1920 and
		// playerY 3200 that is pixel (120, 200) and tile (10, 15).
		int pixelX = playerX >> 4;
		int pixelY = playerY >> 4;
		int tileX = (pixelX + 5) / 12;
		int tileY = (pixelY - 9) / 12;
		int tileIndex = tileX + tileY * map.getColumns();
		byte tile = map.getTiles()[tileIndex];
		byte[] pickups = heartPickups[levelIndex];

		for (int pos = 0; pos < pickups.length; pos += 2)
		{
			// A heart stays in place while health is full.
			if (pickups[pos] == tileX && pickups[pos + 1] == tileY && health < maxHealth)
			{
				pickups[pos] = -1;
				SoundPlayer.playPickup();
				++health;
			}
		}

		pickups = keyPickups[levelIndex];

		for (int pos = 0; pos < pickups.length; pos += 2)
		{
			if (pickups[pos] == tileX && pickups[pos + 1] == tileY)
			{
				pickups[pos] = -1;
				SoundPlayer.playPickup();

				// The first key and the first max-health pickup each show a one-line text.
				// rewardIndex -1 tells handleKeyDown that no more lines follow.
				if (hitPower == 1)
				{
					dialogTimer = -1;
					dialog.setText(GameMIDlet.getGameText(3));
					rewardIndex = -1;
					dialogSpeaker = 0;
					rewardCount = 1;
					dialogId = 3;
					state = 6;
				}

				// Each key adds one point of hitPower.
				++hitPower;
			}
		}

		pickups = maxHealthPickups[levelIndex];

		for (int pos = 0; pos < pickups.length; pos += 2)
		{
			if (pickups[pos] == tileX && pickups[pos + 1] == tileY)
			{
				pickups[pos] = -1;
				SoundPlayer.playPickup();

				if (maxHealth == 5)
				{
					dialogTimer = -1;
					dialog.setText(GameMIDlet.getGameText(2));
					rewardIndex = -1;
					dialogSpeaker = 0;
					rewardCount = 1;
					dialogId = 2;
					state = 6;
				}

				++maxHealth;
			}
		}

		pickups = toolPickups[levelIndex];

		for (int pos = 0; pos < pickups.length; pos += 3)
		{
			if (pickups[pos] == tileX && pickups[pos + 1] == tileY)
			{
				pickups[pos] = -1;
				// The tool is unlocked and selected, and text 4 + tool - 1 is shown. Leaving tool
				// 2 this way makes the player fall on the next step.
				toolUnlocked[pickups[pos + 2]] = true;
				byte tool = pickups[pos + 2];

				if (selectedTool == 2)
				{
					playerAction = 6;
				}

				selectedTool = tool;
				SoundPlayer.playToolPickup();
				dialogTimer = -1;
				dialog.setText(GameMIDlet.getGameText(4 + selectedTool - 1));
				rewardIndex = -1;
				dialogSpeaker = 0;
				rewardCount = 1;
				dialogId = 4 + selectedTool - 1;
				state = 6;

				// the same tool placed in other levels disappears as well
				for (int levelNo = 0; levelNo < toolPickups.length; ++levelNo)
				{
					byte[] levelTools = toolPickups[levelNo];

					for (int toolPos = 0; toolPos < levelTools.length; toolPos += 3)
					{
						if (toolPickups[levelNo][toolPos + 2] == tool)
						{
							toolPickups[levelNo][toolPos] = -1;
						}
					}
				}
			}
		}

		// Tile effects: 33 to 35 spin faster when walked over, 36 and 37 open a reward, 38 and 39
		// are exits used with down, and 40 to 42 hurt.
		switch (tile)
		{
			case 33:
			case 34:
			case 35:

				for (int pos = 0; pos < animatedTiles.length; pos += 3)
				{
					if (animatedTiles[pos] == tileIndex && moveX != 0)
					{
						animatedTiles[pos + 2] = 64;
					}
				}

				break;

			case 36:
			case 37:

				// The token is removed and its entry marked -1, so the token animation leaves it
				// alone. Entries with more than one line play the story sound.
				map.setTile(tileX, tileY, (byte) 0);

				for (int pos = 0; pos < rewards.length; pos += 2 + rewards[pos + 1] * 2)
				{
					if (rewards[pos] == tileIndex)
					{
						dialogTimer = -1;
						rewardIndex = pos;
						rewardCount = rewards[pos + 1];
						dialogId = rewards[pos + 2];
						dialogSpeaker = rewards[pos + 3];
						dialog.setText(GameMIDlet.getGameText(dialogId));
						state = 6;

						if (rewardCount > 1)
						{
							SoundPlayer.playStory();
						}

						rewards[pos] = -1;

						break;
					}
				}

				break;

			case 38:
			case 39:

				if (useRequested)
				{
					for (int pos = 0; pos < exits.length; pos += 5)
					{
						if (tileX == exits[pos] && tileY == exits[pos + 1])
						{
							levelIndex = exits[pos + 2];
							savedTileX = exits[pos + 3];
							savedTileY = exits[pos + 4];

							// During game over the exit target is recorded but not loaded.
							if (state != 2)
							{
								queueLevel(levelIndex, 1);
							}

							break;
						}
					}
				}

				break;

			case 40:
			case 41:
			case 42:

				if (invulnTicks <= 0)
				{
					onHit();
				}
		}

		// A down press is used for at most one step.
		useRequested = false;
		// The dialog timer also runs during play, but handleKeyDown checks it only in state 6, and
		// opening a dialog resets it to -1.
		dialogTimer -= elapsed;
	}

	/**
	 * Starts a 20-step cooldown and toggles the closed flag of every bridge listed in the trigger.
	 * Bridge number n sits at offset n * 6, and updateBridges animates the change.
	 */
	private void pressPlate(int triggerPos)
	{
		triggers[triggerPos] = 20;
		SoundPlayer.playSwitch();
		byte bridgeCount = triggers[triggerPos + 3];
		int pos = triggerPos + 4;
		int bridge = 0;

		while (bridge < bridgeCount)
		{
			int bridgePos = triggers[pos] * 6;

			if (bridges[bridgePos] == 0)
			{
				bridges[bridgePos] = 1;
			}
			else
			{
				bridges[bridgePos] = 0;
			}

			++bridge;
			++pos;
		}
	}

	/**
	 * Plays the game-over sound once, since onHit resets gameOverTimer, and finishes the game
	 * 3000 ms later.
	 */
	private void updateGameOver(int elapsed, int totalElapsed)
	{
		++tick;

		if (gameOverTimer == 0)
		{
			SoundPlayer.playGameOver();
		}

		gameOverTimer += elapsed;

		if (gameOverTimer > 3000)
		{
			playing = false;
			finished = true;
		}
	}

	/**
	 * Two-band follow. An axis starts following when the focus comes within the margin of an edge
	 * (62 pixels on the left, 74 on the right for x) and stops once it is at least the safe
	 * distance from both. While following, a focus closer than 4/5 of the safe distance (49 pixels
	 * on x, 48 on y) snaps the camera to that distance. Otherwise the camera creeps 1 pixel per
	 * step. Reaching a map bound clamps the camera and stops following.
	 */
	private void clampCamera(int focusX, int focusY, int viewX, int viewY, int viewWidth, int viewHeight)
	{
		if (!clampX)
		{
			clampX = focusX - viewX < marginX || viewX + viewWidth - focusX < marginX + 12;
		}

		if (!clampY)
		{
			clampY = focusY - viewY < marginY || viewY + viewHeight - focusY < marginY + 1;
		}

		if (clampX)
		{
			if (focusX - viewX >= safeX && viewX + viewWidth - focusX >= safeX)
			{
				clampX = false;
			}
			else if (focusX - viewX < safeX * 4 / 5)
			{
				// Example: with the view at 100 and the focus at 140 there are 40 pixels, below
				// 49, so cameraX becomes 140 - 49 = 91.
				cameraX = focusX - safeX * 4 / 5;
			}
			else if (viewX + viewWidth - focusX < safeX * 4 / 5)
			{
				cameraX = focusX + safeX * 4 / 5 - viewWidth;
			}
			else if (focusX - viewX < safeX)
			{
				cameraX -= cameraStepX;
			}
			else if (viewX + viewWidth - focusX < safeX)
			{
				cameraX += cameraStepX;
			}
		}

		if (clampY)
		{
			if (focusY - viewY >= safeY && viewY + viewHeight - focusY >= safeY)
			{
				clampY = false;
			}
			else if (focusY - viewY < safeY * 4 / 5)
			{
				cameraY = focusY - safeY * 4 / 5;
			}
			else if (viewY + viewHeight - focusY < safeY * 4 / 5)
			{
				cameraY = focusY + safeY * 4 / 5 - viewHeight;
			}
			else if (focusY - viewY < safeY)
			{
				cameraY -= cameraStepY;
			}
			else if (viewY + viewHeight - focusY < safeY)
			{
				cameraY += cameraStepY;
			}
		}

		if (cameraX < 0)
		{
			cameraX = 0;
			clampX = false;
		}
		else if (cameraX > maxCameraX)
		{
			cameraX = maxCameraX;
			clampX = false;
		}

		if (cameraY < minCameraY)
		{
			cameraY = minCameraY;
			clampY = false;
		}
		else if (cameraY > maxCameraY)
		{
			cameraY = maxCameraY;
			clampY = false;
		}
	}

	/**
	 * Fixed-rate stepping: time is gathered until it reaches 20 ms, then one step runs with all of
	 * it as elapsed. Calls 15 ms apart therefore step on every second call with elapsed 30.
	 */
	public void update(int elapsed, int totalElapsed)
	{
		frameAccum += elapsed;

		if (frameAccum < 20)
		{
			return;
		}

		ready = true;
		elapsed = frameAccum;
		frameAccum = 0;

		switch (state)
		{
			case 0:
			{
				++stateTicks;

				// Waits one extra step so the title text is drawn before the blocking load.
				if (stateTicks > 1)
				{
					if (pendingLevel >= 0)
					{
						if (tileImages == null)
						{
							try
							{
								tileImages = loadTileImages();
							}
							catch (Exception e) {}
						}

						loadStep = 0;
						loadLevel(pendingLevel);
						loadImages();
					}

					// The dialog is built once, after the portrait images exist, because its
					// height comes from the portrait: a 63-pixel image gives 88 - 21 - 8 = 59.
					if (dialog == null)
					{
						int dialogY = 88 - dlgYozoImage.getHeight() / 3 - 8;
						dialog = new ScrollText(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM), 108, dialogY);
					}

					state = nextState;
				}
			}

			break;

			case 1:
			{
				// Enemies update before updateGame, so their yoyo checks see the yoyo position
				// from the previous step.
				updateStones(elapsed);
				updateGolems(elapsed);
				updateLargeGolems(elapsed);
				updateBats(elapsed);
				updateWorms(elapsed);
				updateCycles(elapsed, totalElapsed);
				updateGame(elapsed, totalElapsed);
			}

			break;

			case 2:
			{
				updateGameOver(elapsed, totalElapsed);
			}

			break;

			case 6:
			{
				dialogTimer -= elapsed;
				++animTick;

				// A slow frame advances the portrait animation twice.
				if (elapsed > 50)
				{
					++animTick;
				}
			}
		}

		// The camera follows the player's centre pixel in every state.
		clampCamera((playerX >> 4) + 5, (playerY >> 4) - 9, cameraX, cameraY, 128, 127);
	}

	/**
	 * Advances the tile animations on separate timers: one animated tile per step, the 13-14-15
	 * cycle every 100 ms, the 41/42 flip every 142 ms, and the reward tokens at a rate divided by
	 * the reward array length.
	 */
	private void updateCycles(int elapsed, int totalElapsed)
	{
		if (animatedTiles.length != 0)
		{
			int columns = map.getColumns();
			// Round robin: with 3 animated tiles, tick 7 updates entry 1.
			int entry = tick % (animatedTiles.length / 3);
			short tileIndex = animatedTiles[entry * 3];
			int column = tileIndex % columns;
			int row = tileIndex / columns;
			animatedTiles[entry * 3 + 1] += animatedTiles[entry * 3 + 2];

			if (animatedTiles[entry * 3 + 2] > 16)
			{
				--animatedTiles[entry * 3 + 2];
			}

			// phase / 64 picks 33, 34, 35, 34. At speed 16 the frame changes every 4 visits and at
			// 64 on every visit. The speed falls back by 1 per visit toward 16.
			int phase = animatedTiles[entry * 3 + 1] / 64 % 4;
			byte tile = 33;

			if (phase == 1)
			{
				tile = 34;
			}
			else if (phase == 2)
			{
				tile = 35;
			}
			else if (phase == 3)
			{
				tile = 34;
			}

			map.setTile(column, row, tile);
		}

		cycleTimer -= elapsed;

		if (cycleTimer < 0 && cycleTiles.length != 0)
		{
			cycleTimer = 100;
			byte[] tiles = map.getTiles();
			int columns = map.getColumns();

			for (int pos = 0; pos < cycleTiles.length; ++pos)
			{
				short tileIndex = cycleTiles[pos];
				int column = tileIndex % columns;
				int row = tileIndex / columns;
				byte tile = tiles[tileIndex];

				if (tile == 13)
				{
					tile = 14;
				}
				else if (tile == 14)
				{
					tile = 15;
				}
				else if (tile == 15)
				{
					tile = 13;
				}

				map.setTile(column, row, tile);
			}
		}

		flipTimer -= elapsed;

		if (flipTimer < 0 && flipTiles.length != 0)
		{
			flipTimer = 142;
			byte[] tiles = map.getTiles();
			int columns = map.getColumns();

			for (int pos = 0; pos < flipTiles.length; ++pos)
			{
				short tileIndex = flipTiles[pos];
				int column = tileIndex % columns;
				int row = tileIndex / columns;
				byte tile = tiles[tileIndex];

				if (tile == 41)
				{
					tile = 42;
				}
				else if (tile == 42)
				{
					tile = 41;
				}

				map.setTile(column, row, tile);
			}
		}

		tokenTimer -= elapsed;

		if (tokenTimer < 0 && rewards.length != 0)
		{
			// Reads every even offset of rewards as a tile index. A tile changes only when it
			// shows 36 or 37; other tiles are written back unchanged.
			tokenTimer = 333 / rewards.length;
			byte[] tiles = map.getTiles();
			int columns = map.getColumns();
			short tileIndex = rewards[tokenIndex];
			tokenIndex = (tokenIndex + 2) % rewards.length;

			if (tileIndex >= 0)
			{
				int column = tileIndex % columns;
				int row = tileIndex / columns;
				byte tile = tiles[tileIndex];

				if (tile == 36)
				{
					tile = 37;
				}
				else if (tile == 37)
				{
					tile = 36;
				}

				map.setTile(column, row, tile);
			}
		}
	}

	/**
	 * Places the idle yoyo at its rest point and picks the throw target. The default is a point
	 * 912 sixteenths (57 pixels) ahead; otherwise it picks the nearest bat, stone, large golem or
	 * golem in reach on the facing side, or a plate when no enemy qualifies. The result is kept no
	 * further out than the default point and within 912 vertically.
	 */
	private void aimYoyo()
	{
		int playerCenterX = playerX + 80;
		int playerCenterY = playerY - 144;
		yoyoX = playerCenterX - 80;
		yoyoY = playerCenterY + 64;
		slingRemaining = 912;
		yoyoTargetX = yoyoX + slingRemaining;
		yoyoTargetY = yoyoY;
		yoyoSpeed = maxYoyoSpeed;
		yoyoStep = 0;

		if (playerFrame < 5)
		{
			yoyoTargetX = yoyoX - slingRemaining;
		}

		// The search starts 117 sixteenths behind the player centre, so targets overlapping the
		// player still count.
		int searchX = playerCenterX;

		if (playerFrame < 5)
		{
			searchX += 117;
		}
		else
		{
			searchX -= 117;
		}

		int batIndex = findNearestSprite(bats, batStride, searchX, yoyoY, playerFrame < 5 ? -1 : 1);
		int stoneIndex = findNearestSprite(stones, stoneStride, searchX, yoyoY, playerFrame < 5 ? -1 : 1);
		int golemIndex = findNearestSprite(golems, golemStride, searchX, yoyoY, playerFrame < 5 ? -1 : 1);
		int largeGolemIndex = findNearestSprite(largeGolems, largeGolemStride, searchX, yoyoY, playerFrame < 5 ? -1 : 1);
		int plateIndex = findNearestPlate(searchX, yoyoY, playerFrame < 5 ? -1 : 1);
		int bestX = yoyoTargetX;
		int bestY = yoyoTargetY;
		int maxDistance = slingRemaining;
		int bestDistance = slingRemaining;
		int targetType = 0;
		int targetIndex = 0;

		if (batIndex != -1)
		{
			int candidateX = bats[batIndex + 1] + 80 - 80;
			int candidateY = bats[batIndex + 2] - 64 + 64;
			int distX = yoyoX - candidateX;

			if (distX < 0)
			{
				distX = -distX;
			}

			int distY = yoyoY - candidateY;

			if (distY < 0)
			{
				distY = -distY;
			}

			// Distances are measured from the rest point. Because of <=, a later candidate at an
			// equal distance wins, in the order bat, stone, large golem, golem.
			if (distX + distY < maxDistance && distX + distY <= bestDistance)
			{
				bestDistance = distX + distY;
				bestX = candidateX;
				bestY = candidateY;
				targetType = 2;
				targetIndex = batIndex;
			}
		}

		if (stoneIndex != -1)
		{
			int candidateX = stones[stoneIndex + 1] + 80 - 80;
			int candidateY = stones[stoneIndex + 2] - 96 + 64;
			int distX = yoyoX - candidateX;

			if (distX < 0)
			{
				distX = -distX;
			}

			int distY = yoyoY - candidateY;

			if (distY < 0)
			{
				distY = -distY;
			}

			if (distX + distY < maxDistance && distX + distY <= bestDistance)
			{
				bestDistance = distX + distY;
				bestX = candidateX;
				bestY = candidateY;
				targetType = 3;
				targetIndex = stoneIndex;
			}
		}

		if (largeGolemIndex != -1)
		{
			int candidateX = largeGolems[largeGolemIndex + 1] + 224 - 80;
			int candidateY = largeGolems[largeGolemIndex + 2] - 176 + 64;
			int distX = yoyoX - candidateX;

			if (distX < 0)
			{
				distX = -distX;
			}

			int distY = yoyoY - candidateY;

			if (distY < 0)
			{
				distY = -distY;
			}

			if (distX + distY < maxDistance && distX + distY <= bestDistance)
			{
				bestDistance = distX + distY;
				bestX = candidateX;
				bestY = candidateY;
				targetType = 5;
				targetIndex = largeGolemIndex;
			}
		}

		if (golemIndex != -1)
		{
			int candidateX = golems[golemIndex + 1] + 96 - 80;
			int candidateY = golems[golemIndex + 2] - 96 + 64;
			int distX = yoyoX - candidateX;

			if (distX < 0)
			{
				distX = -distX;
			}

			int distY = yoyoY - candidateY;

			if (distY < 0)
			{
				distY = -distY;
			}

			if (distX + distY < maxDistance && distX + distY <= bestDistance)
			{
				bestDistance = distX + distY;
				bestX = candidateX;
				bestY = candidateY;
				targetType = 4;
				targetIndex = golemIndex;
			}
		}

		// plates are only aimed at when no enemy is in reach
		if (targetType == 0 && plateIndex != -1)
		{
			// Plate aim point: tile x * 192 is the tile's left edge in sixteenths and +96 its
			// middle. y starts from the tile's bottom edge and is shifted like the other targets.
			int candidateX = triggers[plateIndex + 1] * 192 + 96 - 80;
			int candidateY = (triggers[plateIndex + 2] * 12 + 12 << 4) - 96 + 64;
			int distX = yoyoX - candidateX;

			if (distX < 0)
			{
				distX = -distX;
			}

			int distY = yoyoY - candidateY;

			if (distY < 0)
			{
				distY = -distY;
			}

			if (distX + distY < maxDistance && distX + distY <= bestDistance)
			{
				bestX = candidateX;
				bestY = candidateY;
				targetType = 1;
				targetIndex = plateIndex;
			}
		}

		// The target may not lie beyond the default point on the facing side.
		if (playerFrame >= 5 && bestX > yoyoTargetX)
		{
			bestX = yoyoTargetX;
		}
		else if (playerFrame < 5 && bestX < yoyoTargetX)
		{
			bestX = yoyoTargetX;
		}

		if (bestY > yoyoTargetY + slingRemaining)
		{
			bestY = yoyoTargetY + slingRemaining;
		}
		else if (bestY < yoyoTargetY - slingRemaining)
		{
			bestY = yoyoTargetY - slingRemaining;
		}

		yoyoTargetX = bestX;
		yoyoTargetY = bestY;
		slingTargetType = targetType;
		slingTargetIndex = targetIndex;
	}

	/**
	 * Falling-object rain. While shaking (rainState 1), the shake fades with rainTimer; once it
	 * passes 1000 ms the rain starts (rainState 2). Falling records move by their speed, land on
	 * solid tiles for 800 ms, wrap above the view once below it, and hurt the player on contact.
	 * In rainState 3 records go idle, and rainState returns to 0 when all of them are idle.
	 */
	private void updateSpawns(int elapsed)
	{
		if (rainState == 1)
		{
			rainTimer -= elapsed;

			// Fires once, on the step where rainTimer crosses 1000.
			if (rainTimer < 1000 && rainTimer + elapsed >= 1000)
			{
				rainState = 2;
				rainTimer = 3000;
				respawnSpawns();
				shakeX = 0;
				shakeY = 0;
			}
			else
			{
				// The shake fades with the timer. At 2400, strength is 2400 * 256 / 3000 = 204,
				// and random values -2 to 2 times 204 >> 8 give offsets of -2 to 1 pixels.
				int strength = (rainTimer << 8) / 3000;
				shakeX = rng.nextInt() % 3 * strength >> 8;
				shakeY = rng.nextInt() % 3 * strength >> 8;
			}
		}

		int playerCenterX = playerX + 80;
		int playerCenterY = playerY - 144;
		int spawnWidth = 160;
		int spawnHeight = 144;
		int activeCount = spawnRecords.length / spawnStride;

		for (int pos = 0; pos < spawnRecords.length; pos += spawnStride)
		{
			if (spawnRecords[pos] == 2)
			{
				spawnRecords[pos + 2] += spawnRecords[pos + 3];

				// Records above the view top fall freely; only below it do they collide, wrap and
				// hurt.
				if (spawnRecords[pos + 2] >> 4 > cameraY)
				{
					// Landing on a solid tile rests the record for 800 ms.
					if (physics.testMoveSolid(spawnRecords[pos + 1], spawnRecords[pos + 2] - spawnHeight, spawnWidth, spawnHeight, 0, spawnRecords[pos + 3], tileSolid))
					{
						spawnRecords[pos] = 1;
						spawnRecords[pos + 2] += physics.getMoveY();
						spawnRecords[pos + 4] = 800;
					}
					else if (spawnRecords[pos + 2] > cameraY + 127 << 4)
					{
						// Below the view: a new x within the view, and a lift of 3040 sixteenths
						// (190 pixels).
						int offset = rng.nextInt() % 128;

						if (offset < 0)
						{
							offset = -offset;
						}

						spawnRecords[pos + 1] = (short) (cameraX + offset << 4);
						spawnRecords[pos + 2] -= 1520 * 2;
					}

					int distX = playerCenterX - (spawnRecords[pos + 1] + 80);
					int distY = spawnRecords[pos + 2] - 64 - playerCenterY;

					// Contact box of plus or minus 5 pixels across and plus or minus 13 pixels
					// vertically around the centres.
					if (distX >= -80 && distX <= 80 && distY >= -208 && distY <= 208 && invulnTicks <= 0)
					{
						onHit();
					}
				}
				else if (rainState == 3)
				{
					spawnRecords[pos] = 0;
				}
			}
			else if (spawnRecords[pos] == 1)
			{
				spawnRecords[pos + 4] -= elapsed;

				if (spawnRecords[pos + 4] <= 0)
				{
					if (rainState != 3)
					{
						spawnRecords[pos] = 2;
						int offset = rng.nextInt() % 128;

						if (offset < 0)
						{
							offset = -offset;
						}

						spawnRecords[pos + 1] = (short) (cameraX + offset << 4);

						// Relaunched records are lifted in 63-pixel steps until they are above
						// cameraY - 18.
						while (spawnRecords[pos + 2] > cameraY - 18 << 4)
						{
							spawnRecords[pos + 2] -= 1008;
						}
					}
					else
					{
						spawnRecords[pos] = 0;
					}
				}
			}
			else if (spawnRecords[pos] == 0)
			{
				--activeCount;
			}
		}

		if (rainState == 3 && activeCount == 0)
		{
			rainState = 0;
		}
	}

	/**
	 * Entering a zone (or leaving all zones when inverted) starts a 3000 ms shake. Leaving stops
	 * the rain unless holdRain is set.
	 */
	private void updateRainZones()
	{
		boolean inside = false;
		int tileX = ((playerX >> 4) + 5) / 12;
		int tileY = ((playerY >> 4) - 9) / 12;

		// Zone ends are excluded: a zone from 3 to 6 covers tiles 3, 4 and 5.
		for (int pos = 0; pos < rainZones.length; pos += zoneStride)
		{
			if (tileX >= rainZones[pos] && tileX < rainZones[pos + 1] && tileY >= rainZones[pos + 2] && tileY < rainZones[pos + 3])
			{
				inside = true;

				break;
			}
		}

		if (rainZonesInverted)
		{
			inside = !inside;
		}

		// Entering restarts the shake, even while the rain is winding down in state 3.
		if (inside && (rainState == 0 || rainState == 3))
		{
			rainTimer = 3000;
			rainState = 1;
		}
		else if (!holdRain && !inside && (rainState == 1 || rainState == 2))
		{
			shakeX = 0;
			shakeY = 0;
			rainState = 3;
		}
	}

	/**
	 * Relaunches idle records and records outside the view or within 9 pixels of its bottom. Each
	 * gets an x within the view, a y 0 to 53 pixels above the top, and a fall speed of spawnSpeed
	 * plus 0 to spawnRange - 1, giving 46 to 91.
	 */
	private void respawnSpawns()
	{
		for (int pos = 0; pos < spawnRecords.length; pos += spawnStride)
		{
			// reuse records that are idle or have left the visible area
			if (spawnRecords[pos] != 2 && spawnRecords[pos] != 1 || spawnRecords[pos + 2] >> 4 < cameraY || spawnRecords[pos + 2] >> 4 > cameraY + 127 - 9)
			{
				spawnRecords[pos] = 2;
				rng.nextInt();
				int offset = rng.nextInt() % 128;

				if (offset < 0)
				{
					offset = -offset;
				}

				spawnRecords[pos + 1] = (short) (cameraX + offset << 4);
				spawnRecords[pos + 2] = (short) (rng.nextInt() % 54 << 4);
				int speed = rng.nextInt() % spawnRange;

				if (speed < 0)
				{
					speed = -speed;
				}

				spawnRecords[pos + 3] = (short) (spawnSpeed + speed);

				if (spawnRecords[pos + 2] > 0)
				{
					spawnRecords[pos + 2] = (short) (-spawnRecords[pos + 2]);
				}

				spawnRecords[pos + 2] += cameraY << 4;
			}
		}
	}

	/**
	 * Falling records alternate effects 0 and 1 every 6 ticks, offset by record. Landed ones pick
	 * a random splash frame from 13 to 15 on each draw.
	 */
	private void drawSpawns(Graphics graphics)
	{
		for (int pos = 0; pos < spawnRecords.length; pos += spawnStride)
		{
			if (spawnRecords[pos] == 2)
			{
				drawEffect(graphics, (spawnRecords[pos + 1] >> 4) - cameraX, (spawnRecords[pos + 2] >> 4) - cameraY, 0 + (tick / 6 + pos & 1));
			}
			else if (spawnRecords[pos] == 1)
			{
				int screenX = (spawnRecords[pos + 1] >> 4) - cameraX;
				int screenY = (spawnRecords[pos + 2] >> 4) - cameraY;
				int frame = rng.nextInt() % 3;

				if (frame < 0)
				{
					frame = -frame;
				}

				drawEffect(graphics, screenX, screenY, 13 + frame);
			}
		}
	}

	/**
	 * Centres the 128x127 play area: a 176x208 screen translates by (24, 40). During loading the
	 * title text is drawn; otherwise nothing is drawn until the first step has run.
	 */
	public void renderGame(Graphics graphics)
	{
		graphics.translate((getWidth() - 128) / 2, (getHeight() - 127) / 2);

		if (state == 0)
		{
			drawTitle(graphics);
		}
		else
		{
			if (!ready)
			{
				return;
			}

			drawGame(graphics);
		}
	}

	/**
	 * Black play area with game text 0 centred, its bottom at y 66.
	 */
	private void drawTitle(Graphics graphics)
	{
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL));
		String text = GameMIDlet.getGameText(0);
		int textY = 66;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 128, 127);
		graphics.setColor(255, 255, 255);
		graphics.drawString(text, 128 / 2, textY, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Draws the map shifted by the rain shake, then the player, enemies and pickups. The HUD
	 * follows: hearts, hitPower icons, the selected tool, the game-over text and, in state 6, the
	 * dialog box with the speaker's portrait.
	 */
	private void drawGame(Graphics graphics)
	{
		int originX = 0;
		int originY = 0;
		graphics.setClip(originX, originY, 128, 127);
		map.drawViewport(graphics, originX, originY, 128, 127, cameraX + shakeX, cameraY + shakeY);
		drawPlayerAndHud(graphics, originX, originY);

		if (spriteImage != null)
		{
			int iconX = originX + 2;
			int iconY = originY + 2 + 6;

			// Filled hearts (effect 2) for health, then empty ones (effect 4), 8 pixels apart.
			for (int heart = 0; heart < health; ++heart)
			{
				drawEffect(graphics, iconX, iconY, 2);
				iconX += 8;
			}

			for (int heart = health; heart < maxHealth; ++heart)
			{
				drawEffect(graphics, iconX, iconY, 4);
				iconX += 8;
			}
		}

		if (spriteImage != null)
		{
			// Right-aligned: hitPower 3 draws 2 icons starting at x 128 - 16 - 2 = 110.
			int iconX = originX + 128 - (hitPower - 1) * 8 - 2;
			int iconY = originY + 2 + 7;

			for (int power = 0; power < hitPower - 1; ++power)
			{
				drawEffect(graphics, iconX, iconY, 5);
				iconX += 8;
			}
		}

		if (yoyoImage != null)
		{
			int iconX = originX + 2;
			int iconY = originY + 2 + 6 + 2;
			int iconWidth = 10;
			int iconHeight = 9;
			graphics.setClip(iconX, iconY, iconWidth, iconHeight);
			// The tool strip holds two 10-pixel frames per tool, so tool n starts at n * 20.
			iconX -= selectedTool * 2 * iconWidth;
			graphics.drawImage(yoyoImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
		}

		Font font = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM);

		if (state == 2)
		{
			graphics.setClip(originX, originY, 128, 127);
			graphics.setFont(font);
			drawDialogText(graphics, GameMIDlet.getGameText(1), originX, originY);
		}

		if (state != 6)
		{
			return;
		}

		graphics.setClip(originX, originY, 128, 127);
		graphics.setFont(font);
		int boxWidth = 116;
		int boxHeight = 95;
		int boxX = originX + 6;
		// The 116x95 box sits 4 pixels above the bottom; its colour comes from the speaker.
		int boxY = originY + 127 - boxHeight - 4;
		int red;
		int green;
		int blue;

		switch (dialogSpeaker)
		{
			case 1:

				red = 29;
				green = 88;
				blue = 95;

				break;

			case 2:

				red = 115;
				green = 22;
				blue = 112;

				break;

			default:

				red = 110;
				green = 36;
				blue = 50;
		}

		graphics.setColor(red, green, blue);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
		int lineOffset = 7;
		dialog.draw(graphics, boxX + 4, boxY + 4 + lineOffset);
		// Portraits start 14 pixels above the box, twice the line offset.
		int portraitY = boxY - lineOffset * 2;

		if (dialogSpeaker == 0)
		{
			drawSpriteFrames(graphics, boxX + dlgYozoImage.getWidth() / 5, portraitY, dlgYozoImage, 21, 10, 11, 7, 3, 8, 15, 9, 5);
		}
		else if (dialogSpeaker == 1)
		{
			drawSpriteFrames(graphics, boxX + boxWidth - dlgFriendImage.getWidth() / 5 - dlgFriendImage.getWidth(), portraitY, dlgFriendImage, 21, 6, 9, 7, 3, 7, 15, 5, 1);
		}
		else if (dialogSpeaker == 2)
		{
			drawSpriteFrames(graphics, boxX + boxWidth - dlgGolemImage.getWidth() / 5 - dlgGolemImage.getWidth(), portraitY, dlgGolemImage, 21, 4, 8, 11, 2, 1, 10, 19, 10);
		}
	}

	// draws a portrait and overlays its blink and mouth frames from the rows below
	private void drawSpriteFrames(Graphics graphics, int x, int y, Image image, int frameHeight, int eyesX, int eyesY, int eyesWidth, int eyesHeight, int mouthX, int mouthY, int mouthWidth, int mouthHeight)
	{
		graphics.setClip(x, y, image.getWidth(), frameHeight);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

		// Eyes close for 16 of every 64 animation ticks. Shifting y up by frameHeight draws the
		// image row below the portrait into the eye clip.
		if (animTick / 16 % 4 == 1)
		{
			graphics.setClip(x + eyesX, y + eyesY, eyesWidth, eyesHeight);
			y -= frameHeight;
			graphics.drawImage(image, x + eyesX, y + eyesY, Graphics.TOP | Graphics.LEFT);
			y += frameHeight;
		}

		// The mouth flaps every 4 ticks during the first 3000 ms of a page; its cell sits another
		// eyesHeight lower in the image.
		if (animTick / 4 % 2 == 1 && dialogTimer > -3000)
		{
			graphics.setClip(x + mouthX, y + mouthY, mouthWidth, mouthHeight);
			y -= frameHeight + eyesHeight;
			graphics.drawImage(image, x + mouthX, y + mouthY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws one line of text in a box above the bottom. Text wider than 128 pixels holds for 7
	 * draws showing its left end, then scrolls 1 pixel per draw, then holds showing its right end.
	 * At width 168 the box starts at x 0 and ends at -40.
	 */
	private void drawDialogText(Graphics graphics, String text, int originX, int originY)
	{
		// Reference comparison: a different String object restarts the scroll.
		if (dialogText != text)
		{
			dialogText = text;
			dialogTextTicks = 0;
		}

		++dialogTextTicks;
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM);
		int boxWidth = font.stringWidth(text) + 4;
		int boxHeight = font.getHeight() + 2;
		int boxX = (128 - boxWidth) / 2;
		int boxY = 127 - boxHeight * 2 - 2;

		// text wider than the screen scrolls from right to left
		if (boxWidth > 128)
		{
			if (dialogTextTicks < 7)
			{
				boxX += (boxWidth - 128) / 2;
			}
			else if (dialogTextTicks < 7 + boxWidth - 128)
			{
				boxX += (boxWidth - 128) / 2 - dialogTextTicks + 7;

				// A positive dialogTimer is held at 1000 while the text scrolls.
				if (dialogTimer > 0)
				{
					dialogTimer = 1000;
				}
			}
			else
			{
				boxX -= (boxWidth - 128) / 2;
			}
		}

		graphics.setColor(110, 36, 50);
		graphics.fillRect(originX + boxX, originY + boxY, boxWidth, boxHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawString(text, originX + boxX + 2, originY + boxY + 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the player with the yoyo and its string, then worms, enemies, the large golem and
	 * friend, rain, pickups, pressed plates and the target marker, each clipped to its frame.
	 */
	private void drawPlayerAndHud(Graphics graphics, int originX, int originY)
	{
		if (state != 2)
		{
			int playerScreenX = originX + (playerX >> 4) - cameraX;
			int playerScreenY = originY + (playerY >> 4) - cameraY - 18;

			// Tool-2 poses bob by 1 pixel every 8 ticks, with effect 16 drawn beneath on even
			// ticks.
			if (playerAction == 7 || playerAction == 8)
			{
				playerScreenY += tick / 8 & 1;

				if ((tick & 1) == 0)
				{
					int effectX = originX + (playerX >> 4) - cameraX;
					int effectY = originY + (playerY >> 4) - cameraY + 7 + (tick / 8 & 1);
					effectX += 2;
					drawEffect(graphics, effectX, effectY, 16);
				}
			}

			// Flickers every 2 ticks while invulnerable.
			if (invulnTicks <= 0 || (tick / 2 & 1) == 0)
			{
				graphics.setClip(playerScreenX, playerScreenY, 11, 18);
				// Frames are 11x18 cells read left to right, then down. On a 55-pixel sheet, frame
				// 7 gives offset 77, column x 22 and row y 18.
				int frameOffset = playerFrame * 11;
				int imageX = playerScreenX - frameOffset % playerImage.getWidth();
				int imageY = playerScreenY - frameOffset / playerImage.getWidth() * 18;
				graphics.drawImage(playerImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
			}

			if (slingState == 1 || slingState == 2)
			{
				int handX = originX + (playerX >> 4) - cameraX;
				int handY = originY + (playerY >> 4) - cameraY - 18;
				int yoyoScreenX = originX + (yoyoX >> 4) - cameraX;
				int yoyoScreenY = originY + (yoyoY >> 4) - cameraY - 9;
				graphics.setClip(originX, originY, 128, 127);
				graphics.setColor(220, 220, 220);
				int handOffset = 10;

				// The string meets the hand 10 pixels in when facing right and 1 pixel in when
				// facing left.
				if (playerFrame < 5)
				{
					handOffset = 1;
				}

				graphics.drawLine(yoyoScreenX + 5, yoyoScreenY + 4, handX + handOffset, handY + 9);
				graphics.setClip(yoyoScreenX, yoyoScreenY, 10, 9);
				int frame = tick >> 2 & 1;
				int imageX = yoyoScreenX - frame % yoyoImage.getWidth();
				int imageY = yoyoScreenY - frame / yoyoImage.getWidth() * 9;
				graphics.drawImage(yoyoImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
			}
		}

		drawWorms(graphics);
		drawEnemies(graphics, batImage, bats, batStride, 10, 9);
		drawEnemies(graphics, stoneImage, stones, stoneStride, 11, 12);
		drawEnemies(graphics, golemImage, golems, golemStride, 13, 13);

		if (largeGolems.length > 0)
		{
			// Sinking: the clip shortens as y passes the start stored in slot 7. After 268
			// sixteenths (16 pixels), 7 of the 23 rows remain.
			if (largeGolems[0] == 2)
			{
				int golemX = (largeGolems[1] >> 4) - cameraX;
				int golemY = (largeGolems[2] >> 4) - cameraY - 23;
				graphics.setClip(golemX, golemY, 29, 23 - (largeGolems[2] - largeGolems[7] >> 4));
				int imageX = golemX - 29 * largeGolems[3];
				graphics.drawImage(largeGolemImage, imageX, golemY, Graphics.TOP | Graphics.LEFT);

				if (largeGolems[5] > 0)
				{
					drawDust(graphics, (largeGolems[1] >> 4) - cameraX - 3, (largeGolems[2] >> 4) - cameraY + 3, 35, 29, 3, 0);
				}
			}

			if (largeGolems[0] == 1)
			{
				drawEnemies(graphics, largeGolemImage, largeGolems, largeGolemStride, 29, 23);
			}

			// The friend is drawn at its released position, slots 8 and 9.
			if (largeGolems[0] == 1 || largeGolems[0] == -1)
			{
				int friendX = (largeGolems[8] >> 4) - cameraX;
				int friendY = (largeGolems[9] >> 4) - cameraY - 16;
				graphics.setClip(friendX, friendY, 12, 16);
				graphics.drawImage(friendImage, friendX, friendY, Graphics.TOP | Graphics.LEFT);
			}

			// Fighting states show a health bar of 38 * health / 30 pixels, so 15 health fills 19.
			if (largeGolems[0] > 0 && largeGolems[0] != 1 && largeGolems[0] != -1 && largeGolems[0] != 2)
			{
				drawEnemies(graphics, largeGolemImage, largeGolems, largeGolemStride, 29, 23);
				graphics.setClip(originX, originY, 128, 127);
				int barX = 44;
				int barY = 120;
				int barFill = 38 * largeGolems[4] / 30;
				graphics.setColor(208, 85, 0);
				graphics.fillRect(barX + 1, barY + 1, barFill, 3);
				graphics.setColor(50, 50, 95);
				graphics.fillRect(barX + barFill + 1, barY + 1, 39 - barFill, 3);
				graphics.setColor(255, 240, 205);
				graphics.drawRect(barX, barY, 40, 4);
			}
		}

		drawSpawns(graphics);
		byte[] pickups = heartPickups[levelIndex];

		for (int pos = 0; pos < pickups.length; pos += 2)
		{
			if (pickups[pos] >= 0)
			{
				drawEffect(graphics, pickups[pos] * 12 - cameraX, (pickups[pos + 1] + 1) * 12 - cameraY - 2, 2 + tick / 8 % 2);
			}
		}

		pickups = keyPickups[levelIndex];

		for (int pos = 0; pos < pickups.length; pos += 2)
		{
			if (pickups[pos] >= 0)
			{
				int screenX = pickups[pos] * 12 - cameraX;
				int screenY = (pickups[pos + 1] + 1) * 12 - cameraY - 2;

				if (screenX + 8 >= 0 && screenY >= 0 && screenX < 128 && screenY - 7 < 127)
				{
					drawEffect(graphics, screenX, screenY, 5 + tick / 8 % 2);
				}
			}
		}

		pickups = maxHealthPickups[levelIndex];

		for (int pos = 0; pos < pickups.length; pos += 2)
		{
			if (pickups[pos] >= 0)
			{
				drawEffect(graphics, pickups[pos] * 12 - cameraX, (pickups[pos + 1] + 1) * 12 - cameraY - 2, 3 + tick / 8 % 2);
			}
		}

		pickups = toolPickups[levelIndex];

		for (int pos = 0; pos < pickups.length; pos += 3)
		{
			if (pickups[pos] >= 0)
			{
				int screenX = pickups[pos] * 12 - cameraX;
				int screenY = (pickups[pos + 1] + 1) * 12 - cameraY - 9 - 2;
				graphics.setClip(screenX, screenY, 10, 9);
				// Tool pickups use the tool's two-frame strip, alternating every 8 ticks.
				int imageX = screenX - (pickups[pos + 2] * 10 * 2 + tick / 8 % 2 * 10);
				graphics.drawImage(yoyoImage, imageX, screenY, Graphics.TOP | Graphics.LEFT);
			}
		}

		int triggerPos = 0;

		while (triggerPos < triggers.length)
		{
			// Pressed plates are drawn while the cooldown is 5 or more. 20 gives frame 4, capped
			// to 3; 10 gives 2; 4 gives 0 and hides it. The effects used are 10 to 12.
			int pressFrame = 4 * triggers[triggerPos] / 20;

			if (pressFrame > 0 && triggers[triggerPos + 1] >= 0)
			{
				int screenX = triggers[triggerPos + 1] * 12 - cameraX;
				int screenY = triggers[triggerPos + 2] * 12 + 12 - cameraY;

				if (pressFrame > 3)
				{
					pressFrame = 3;
				}

				drawEffect(graphics, screenX + 2, screenY - 2, 12 - pressFrame + 1);
			}

			triggerPos += 4 + triggers[triggerPos + 3];
		}

		// The target marker shows while aiming or flying out, when a target was picked.
		if (state != 2 && slingTargetType != 0 && slingState != 2)
		{
			int targetX = (yoyoTargetX >> 4) - cameraX;
			int targetY = (yoyoTargetY >> 4) - cameraY;
			targetX += 5;
			targetY -= 4;
			int imageX = targetX - targetImage.getWidth() / 2;
			int imageY = targetY - targetImage.getHeight() / 2;
			graphics.setClip(imageX, imageY, targetImage.getWidth(), targetImage.getHeight());
			graphics.drawImage(targetImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws one cell of spriteImage chosen by effect id, with its bottom at y, skipping cells
	 * wholly outside the view.
	 */
	private void drawEffect(Graphics graphics, int x, int y, int effect)
	{
		int sourceX;
		int width;
		int height;

		switch (effect)
		{
			case 1:

				sourceX = 10;
				width = 10;
				height = 9;

				break;

			case 2:

				sourceX = 20;
				width = 8;
				height = 6;

				break;

			case 3:

				sourceX = 28;
				width = 8;
				height = 6;

				break;

			case 4:

				sourceX = 36;
				width = 8;
				height = 6;

				break;

			case 5:

				sourceX = 44;
				width = 8;
				height = 7;

				break;

			case 6:

				sourceX = 52;
				width = 8;
				height = 7;

				break;

			case 7:

				sourceX = 60;
				width = 8;
				height = 7;

				break;

			case 8:

				sourceX = 68;
				width = 8;
				height = 7;

				break;

			case 9:

				sourceX = 76;
				width = 8;
				height = 7;

				break;

			case 10:

				sourceX = 84;
				width = 8;
				height = 7;

				break;

			case 11:

				sourceX = 92;
				width = 8;
				height = 7;

				break;

			case 12:

				sourceX = 100;
				width = 8;
				height = 7;

				break;

			case 13:

				sourceX = 108;
				width = 10;
				height = 8;

				break;

			case 14:

				sourceX = 118;
				width = 10;
				height = 8;

				break;

			case 15:

				sourceX = 128;
				width = 10;
				height = 8;

				break;

			case 16:

				sourceX = 138;
				width = 7;
				height = 7;

				break;

			default:

				sourceX = 0;
				width = 10;
				height = 9;

				break;
		}

		// y arrives as the bottom edge of the cell.
		y -= height;

		if (x + width >= 0 && y + height >= 0 && x < 128 && y < 127)
		{
			graphics.setClip(x, y, width, height);
			x -= sourceX;
			graphics.drawImage(spriteImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Worms wake when the player is within 32 pixels across and 127 vertically. They rise 50
	 * pixels in 500 ms, stay up until 3300 ms, then sink, and rest 3000 ms before they can wake
	 * again.
	 */
	private void updateWorms(int elapsed)
	{
		int playerCenterX = playerX + 80;
		int playerCenterY = playerY - 144;

		for (int pos = 0; pos < worms.length; pos += wormStride)
		{
			short wormX = worms[pos + 1];
			short wormY = worms[pos + 2];

			switch (worms[pos])
			{
				case -1:

					worms[pos + 3] += elapsed;

					if (worms[pos + 3] > 3000)
					{
						worms[pos] = 0;
					}

					break;

				case 0:
				{
					int distX = wormX - playerX;
					int distY = wormY - playerY;

					if (distX > -512 && distX < 512 && distY > -2032 && distY < 2032)
					{
						worms[pos + 3] = 0;
						worms[pos] = 1;
					}
				}

				break;

				case 1:
				{
					worms[pos + 3] += elapsed;
					short age = worms[pos + 3];
					int height = 0;

					// rise, stay up, then sink back
					if (age < 500)
					{
						height = 50 * age / 500;
					}
					else if (age < 3300)
					{
						height = 50;
					}
					else if (age < 4200)
					{
						// Example: at age 3550 the height is 50 - 50 * 250 / 500 = 25.
						height = 50 - 10 * 5 * (age - 3300) / 500;
					}

					int distX = playerCenterX - (worms[pos + 1] + 96);
					int distY = worms[pos + 2] - (height / 2 << 4) - playerCenterY;

					// The hit box is plus or minus 12 pixels across, and half of (height + 18)
					// pixels above and below the body's middle.
					if (distX >= -192 && distX <= 192 && distY >= -(height + 18 >> 1 << 4) && distY <= height + 18 >> 1 << 4 && invulnTicks <= 0)
					{
						onHit();
					}

					if (worms[pos + 3] > 4200)
					{
						worms[pos + 3] = 0;
						worms[pos] = -1;
					}
				}
			}
		}
	}

	/**
	 * Stacks 10-pixel segments from the ground up, each shifted by waveOffsets, with segment 0 as
	 * the head. The lowest segment is drawn first and clipped at the ground line, so the worm
	 * appears to come out of it.
	 */
	private void drawWorms(Graphics graphics)
	{
		for (int pos = 0; pos < worms.length; pos += wormStride)
		{
			if (worms[pos] > 0)
			{
				short age = worms[pos + 3];
				int height = 0;

				if (age < 500)
				{
					height = 50 * age / 500;
				}
				else if (age < 3300)
				{
					height = 50;
				}
				else if (age < 4200)
				{
					height = 50 - 10 * 5 * (age - 3300) / 500;
				}

				int segmentCount = height / 10;
				int baseY = (worms[pos + 2] >> 4) - cameraY;
				// At height 45 there are 4 body segments, and the lowest starts 5 pixels above the
				// ground, showing 5 rows.
				int segmentY = baseY - height + segmentCount * 10;
				int wormX = (worms[pos + 1] >> 4) - cameraX;
				boolean clipped = false;

				for (int segment = segmentCount; segment >= 0; --segment)
				{
					int frame;

					if (segment == 0)
					{
						frame = tick / 8 & 1;
					}
					else
					{
						frame = 2 + (tick / 4 + segment) % 3;
					}

					int segmentX = wormX + waveOffsets[(tick / 2 + segment * 2) % waveOffsets.length];

					if (!clipped)
					{
						graphics.setClip(segmentX, segmentY, 13, baseY - segmentY);
					}
					else
					{
						graphics.setClip(segmentX, segmentY, 13, 15);
					}

					clipped = true;
					graphics.drawImage(wormImage, segmentX - 13 * frame, segmentY, Graphics.TOP | Graphics.LEFT);
					segmentY -= 10;
				}
			}
		}
	}

	/**
	 * Bats wake when their home tile nears the view, chase the player by smallStep on each axis
	 * through tile collision, and go dormant beyond about 128 pixels. A yoyo hit sends the yoyo
	 * back and costs hitPower health. A dead bat waits for its hit timer, then 5000 ms, before
	 * returning with 1 health.
	 */
	private void updateBats(int elapsed)
	{
		int firstColumn = cameraX / 12;
		int firstRow = cameraY / 12;
		int playerCenterX = playerX + 80;
		int playerCenterY = playerY - 144;
		int batWidth = 160;
		int batHeight = 144;

		for (int pos = 0; pos < bats.length; pos += batStride)
		{
			if (bats[pos + 5] >= 0)
			{
				bats[pos + 5] -= elapsed;
			}

			if (bats[pos + 5] <= 0 && bats[pos + 4] <= 0 && bats[pos] != -1)
			{
				bats[pos + 6] = 5000;
				bats[pos] = -1;
			}

			if (slingState == 1 && bats[pos] > 0)
			{
				int yoyoCenterX = yoyoX + 80;
				int yoyoCenterY = yoyoY - 64;
				int distX = yoyoCenterX - (bats[pos + 1] + 80);
				int distY = bats[pos + 2] - 64 - yoyoCenterY;

				if (distX >= -80 && distX <= 80 && distY >= -64 && distY <= 64)
				{
					yoyoSpeed = maxYoyoSpeed;
					slingState = 2;

					if (bats[pos + 4] > 0)
					{
						if (bats[pos + 5] <= 0)
						{
							bats[pos + 5] = 700;
						}

						bats[pos + 4] -= hitPower;

						if (bats[pos + 4] > 0)
						{
							SoundPlayer.playHit();
						}
						else
						{
							SoundPlayer.playKill();
						}

						if (bats[pos + 4] <= 0)
						{
							bats[pos] = 2;
						}
					}
				}
			}

			if (bats[pos] > 0 && bats[pos + 4] > 0)
			{
				int distX = playerCenterX - (bats[pos + 1] + 80);
				int distY = bats[pos + 2] - 64 - playerCenterY;

				if (distX >= -80 && distX <= 80 && distY >= -208 && distY <= 208 && invulnTicks <= 0)
				{
					onHit();
				}
			}

			switch (bats[pos])
			{
				case -1:

					bats[pos + 6] -= elapsed;

					if (bats[pos + 6] <= 0)
					{
						bats[pos + 4] = 1;
						bats[pos] = 0;
					}

					break;

				case 0:
				{
					int column = bats[pos + 7] - firstColumn;
					int row = bats[pos + 8] - firstRow;

					// The home tile must lie within one tile outside the view: relative columns -1
					// to 12 and rows -1 to 13.
					if (column > -2 && column < 13 && row > -2 && row < 14)
					{
						bats[pos + 1] = (short) (bats[pos + 7] * 12 + 1 << 4);
						bats[pos + 2] = (short) (bats[pos + 8] * 12 + 1 << 4);
						bats[pos] = 1;
					}
				}

				break;

				case 1:
				{
					int distX = playerCenterX - (bats[pos + 1] + 80);
					int distY = playerCenterY - (bats[pos + 2] + 64);
					int moveX = 0;

					// A gap smaller than smallStep leaves that axis still.
					if (distX >= smallStep)
					{
						moveX = smallStep;
					}
					else if (distX <= -smallStep)
					{
						moveX = -smallStep;
					}

					int moveY = 0;

					if (distY >= smallStep)
					{
						moveY = smallStep;
					}
					else if (distY <= -smallStep)
					{
						moveY = -smallStep;
					}

					if (physics.testMove(bats[pos + 1], bats[pos + 2] - batHeight, batWidth, batHeight, moveX, moveY))
					{
						moveX = physics.getMoveX();
						moveY = physics.getMoveY();
					}

					bats[pos + 1] += (short) moveX;
					bats[pos + 2] += (short) moveY;

					// Frames 0/1 face left and 2/3 face right, flapping every 6 ticks; a bat
					// standing still keeps its facing.
					if (moveX < 0)
					{
						bats[pos + 3] = (short) (tick / 6 % 2);
					}
					else if (moveX > 0)
					{
						bats[pos + 3] = (short) (2 + tick / 6 % 2);
					}
					else if (bats[pos + 3] < 2)
					{
						bats[pos + 3] = (short) (tick / 6 % 2);
					}
					else
					{
						bats[pos + 3] = (short) (2 + tick / 6 % 2);
					}

					if (distX > 2048 || distX < -2048 || distY > 2032 || distY < -2032)
					{
						bats[pos] = 0;
					}

					break;
				}
			}
		}
	}

	/**
	 * Golems wake within 128 pixels and watch in their facing direction. When they see the player
	 * they pause 1000 ms facing it, then walk toward it for up to 5000 ms before pausing again.
	 * Walkers jump at map edges, when blocked on both axes, and over gaps when the player is not
	 * lower. States: 0 dormant, 1 watching, 2/3 pause left/right, 4/5 walk, 6/7 jump, 8 dead, 9/10
	 * charge, -1 gone.
	 */
	private void updateGolems(int elapsed)
	{
		int columns = map.getColumns();
		int playerCenterX = playerX + 80;
		int playerCenterY = playerY - 144;
		int golemWidth = 208;
		int golemHeight = 208;
		byte[] tiles = map.getTiles();

		for (int pos = 0; pos < golems.length; pos += golemStride)
		{
			short golemX = golems[pos + 1];
			short golemY = golems[pos + 2];

			if (golems[pos + 5] >= 0)
			{
				golems[pos + 5] -= elapsed;
			}

			if (golems[pos + 5] <= 0 && golems[pos + 4] <= 0 && golems[pos] > 0)
			{
				golems[pos] = -1;
			}

			if (slingState == 1 && golems[pos] > 0)
			{
				int yoyoCenterX = yoyoX + 80;
				int yoyoCenterY = yoyoY - 64;
				int distX = yoyoCenterX - (golems[pos + 1] + 96);
				int distY = golems[pos + 2] - 96 - yoyoCenterY;

				if (distX > -96 && distX < 96 && distY > -96 && distY < 96)
				{
					yoyoSpeed = maxYoyoSpeed;
					slingState = 2;

					if (golems[pos + 4] > 0)
					{
						if (golems[pos + 5] <= 0)
						{
							golems[pos + 5] = 700;
						}

						golems[pos + 4] -= hitPower;

						if (golems[pos + 4] > 0)
						{
							SoundPlayer.playHit();
						}
						else
						{
							SoundPlayer.playKill();
						}

						// A hit makes the golem charge toward the player; a killing hit sets state
						// 8 instead.
						if (golemX - playerX > 0)
						{
							golems[pos] = 9;
						}
						else
						{
							golems[pos] = 10;
						}

						if (golems[pos + 4] <= 0)
						{
							golems[pos] = 8;
						}
					}
				}
			}

			if (golems[pos] > 0 && golems[pos + 4] > 0)
			{
				int distX = playerCenterX - (golems[pos + 1] + 96);
				int distY = golems[pos + 2] - 96 - playerCenterY;

				if (distX >= -96 && distX <= 96 && distY >= -240 && distY <= 240 && invulnTicks <= 0)
				{
					onHit();
				}
			}

			switch (golems[pos])
			{
				case 0:
				{
					int distX = golemX - playerX;
					int distY = golemY - playerY;

					if (distX > -2048 && distX < 2048 && distY > -2032 && distY < 2032)
					{
						golems[pos] = 1;
					}
				}

				break;

				case 1:
				{
					int distX = golemX - playerX;
					int distY = golemY - playerY;
					boolean facingRight = golems[pos + 3] >= 3;

					// Facing right, a golem sees 128 pixels ahead and 64 behind; facing left, the
					// reverse.
					if (facingRight && distX > -2048 && distX < 1024 && distY > -2032 && distY < 2032 || !facingRight && distX > -1024 && distX < 2048 && distY > -2032 && distY < 2032)
					{
						golems[pos + 6] = 1000;

						if (distX > 0)
						{
							golems[pos] = 2;
							golems[pos + 3] = 2;
						}
						else
						{
							golems[pos] = 3;
							golems[pos + 3] = 5;
						}
					}
					else if (facingRight)
					{
						golems[pos + 3] = 4;
					}
					else
					{
						golems[pos + 3] = 1;
					}
				}

				break;

				case 2:
				case 3:

					golems[pos + 6] -= elapsed;

					if (golems[pos + 6] < 0)
					{
						int distX = golemX - playerX;
						golems[pos + 6] = 5000;

						if (distX > 0)
						{
							golems[pos] = 4;
						}
						else
						{
							golems[pos] = 5;
						}
					}

					break;

				case 4:
				case 5:
				case 9:
				case 10:
				{
					// A downward push of walkStep / 2 keeps the walker pressed to the ground.
					int moveY = walkStep / 2;
					int moveX = -halfWalkStep;
					golems[pos + 3] = (short) (0 + (tick >> 2 & 1));

					if (golems[pos] == 9 || golems[pos] == 10)
					{
						moveX = -walkStep;
					}

					if (golems[pos] == 5 || golems[pos] == 10)
					{
						moveX = -moveX;
						golems[pos + 3] = (short) (3 + (tick >> 2 & 1));
					}

					boolean jump = false;

					if (golemX + moveX <= 0 || golemX + moveX + golemWidth > columns * 12 << 4)
					{
						moveX = 0;
						jump = true;
					}

					boolean collided = false;

					if (physics.testMove(golemX, golemY - golemHeight, golemWidth, golemHeight, moveX, moveY))
					{
						collided = true;

						if (moveX != physics.getMoveX() && moveY != physics.getMoveY())
						{
							jump = true;
						}

						moveX = physics.getMoveX();
						moveY = physics.getMoveY();
					}

					// When nothing blocks the move, horizontal movement stops and the golem drops
					// straight down.
					if (!collided && moveY == physics.getMoveY())
					{
						moveX = 0;
						golems[pos + 3] = 0;

						if (golems[pos] == 5 || golems[pos] == 10)
						{
							golems[pos + 3] = 3;
						}
					}

					// jump over a gap ahead when the player is not below
					if (!jump && collided)
					{
						if (golems[pos] != 4 && golems[pos] != 9)
						{
							if (golems[pos] == 5 || golems[pos] == 10)
							{
								// Tile just past the right edge, one pixel below the feet; the
								// left walker checks under its left edge.
								int ahead = ((golemX >> 4) + 13) / 12 + (golemY + 16 >> 4) / 12 * columns;

								if (tileWalkable[tiles[ahead]] == 0 && playerY <= golemY)
								{
									jump = true;
								}
							}
						}
						else
						{
							int ahead = (golemX >> 4) / 12 + ((golemY >> 4) + 1) / 12 * columns;

							if (tileWalkable[tiles[ahead]] == 0 && playerY <= golemY)
							{
								jump = true;
							}
						}
					}

					if (jump)
					{
						if (golems[pos] != 4 && golems[pos] != 9)
						{
							if (golems[pos] == 5 || golems[pos] == 10)
							{
								// Jump speed is jumpSpeed * 2 / 3 = -149 * 2 / 3 = -99.
								golems[pos + 7] = (short) (jumpSpeed * 2 / 3);
								golems[pos] = 7;
							}
						}
						else
						{
							golems[pos + 7] = (short) (jumpSpeed * 2 / 3);
							golems[pos] = 6;
						}
					}
					else
					{
						golems[pos + 1] += moveX;
						golems[pos + 2] += moveY;
						golems[pos + 6] -= elapsed;

						if (golems[pos + 6] < 0)
						{
							golems[pos + 6] = 1000;

							if (golems[pos] != 4 && golems[pos] != 9)
							{
								golems[pos] = 3;
								golems[pos + 3] = 5;
							}
							else
							{
								golems[pos] = 2;
								golems[pos + 3] = 2;
							}
						}
					}

					int distX = golemX - playerX;
					int distY = golemY - playerY;

					// Beyond about 140 pixels the golem goes dormant.
					if (distX < -2252 || distX > 2252 || distY < -2235 || distY > 2235)
					{
						golems[pos + 3] = 0;
						golems[pos] = 0;
					}

					break;
				}

				case 6:
				case 7:
				{
					int moveX = -halfWalkStep;
					golems[pos + 3] = 0;

					if (golems[pos] == 7)
					{
						moveX = halfWalkStep;
						golems[pos + 3] = 3;
					}

					// Airborne: gravity each step, and a rise faster than the limit holds
					// horizontal motion. Landing pauses 500 ms facing the way it jumped.
					golems[pos + 7] += gravity;
					int fallSpeed;

					if (golems[pos + 7] < -maxVerticalSpeed)
					{
						fallSpeed = -maxVerticalSpeed;
						moveX = 0;
					}
					else if (golems[pos + 7] > maxVerticalSpeed)
					{
						fallSpeed = maxVerticalSpeed;
					}
					else
					{
						fallSpeed = golems[pos + 7];
					}

					int moveY = fallSpeed * 65 / 30;

					if (physics.testMove(golemX, golemY - golemHeight, golemWidth, golemHeight, moveX, moveY))
					{
						if (moveY != physics.getMoveY())
						{
							if (moveY < 0)
							{
								golems[pos + 7] = 0;
							}
							else
							{
								golems[pos + 6] = 500;

								if (golems[pos] == 6)
								{
									golems[pos] = 2;
									golems[pos + 3] = 2;
								}
								else
								{
									golems[pos] = 3;
									golems[pos + 3] = 5;
								}
							}
						}

						moveX = physics.getMoveX();
						moveY = physics.getMoveY();
					}

					golems[pos + 1] += moveX;
					golems[pos + 2] += moveY;

					break;
				}
			}
		}
	}

	/**
	 * Stones wake within 128 pixels and fall to the ground, then wait until the player is within
	 * 64 pixels. After facing it for up to 500 ms they roll toward it for 1 to 4 seconds, then
	 * rest 0.5 to 2.5 seconds before rolling again. States: 0 dormant, 1 waiting, 2/3 rolling
	 * left/right, 4 grounded, 5 falling, 6 dead, -1 gone.
	 */
	private void updateStones(int elapsed)
	{
		int columns = map.getColumns();
		int playerCenterX = playerX + 80;
		int playerCenterY = playerY - 144;
		int stoneWidth = 176;
		int stoneHeight = 192;
		byte[] tiles = map.getTiles();

		for (int pos = 0; pos < stones.length; pos += stoneStride)
		{
			short stoneX = stones[pos + 1];
			short stoneY = stones[pos + 2];

			// A timer above 700 ends as soon as it crosses 700. A stun of 1400 therefore lasts 700
			// ms and does not run on as a hit flash.
			if (stones[pos + 5] > 700 && stones[pos + 5] - elapsed <= 700)
			{
				stones[pos + 5] = 0;
			}

			if (stones[pos + 5] >= 0)
			{
				stones[pos + 5] -= elapsed;
			}

			if (stones[pos + 5] <= 0 && stones[pos + 4] <= 0 && stones[pos] > 0)
			{
				stones[pos] = -1;
			}

			if (slingState == 1 && stones[pos] > 0)
			{
				int yoyoCenterX = yoyoX + 80;
				int yoyoCenterY = yoyoY - 64;
				int distX = yoyoCenterX - (stones[pos + 1] + 80);
				int distY = stones[pos + 2] - 96 - yoyoCenterY;

				if (distX > -80 && distX < 80 && distY > -96 && distY < 96)
				{
					yoyoSpeed = maxYoyoSpeed;
					slingState = 2;

					// a rolling stone cannot be damaged, only stunned
					if (stones[pos] == 2 || stones[pos] == 3)
					{
						if (stones[pos + 5] <= 700)
						{
							// 1400 marks a stun; drawEnemies draws timers above 700 with the
							// second dust kind.
							stones[pos + 5] = 1400;
						}
					}
					else if (stones[pos + 4] > 0)
					{
						if (stones[pos + 5] <= 0 || stones[pos + 5] > 700)
						{
							stones[pos + 5] = 700;
						}

						stones[pos + 4] -= hitPower;

						if (stones[pos + 4] > 0)
						{
							SoundPlayer.playHit();
						}
						else
						{
							SoundPlayer.playKill();
						}

						if (stones[pos + 4] <= 0)
						{
							stones[pos] = 6;
						}
					}
				}
			}

			if (stones[pos] > 0 && stones[pos + 4] > 0)
			{
				int distX = playerCenterX - (stones[pos + 1] + 80);
				int distY = stones[pos + 2] - 96 - playerCenterY;

				if (distX >= -80 && distX <= 80 && distY >= -240 && distY <= 240 && invulnTicks <= 0)
				{
					onHit();
				}
			}

			switch (stones[pos])
			{
				case 0:
				{
					int distX = stoneX - playerX;
					int distY = stoneY - playerY;

					if (distX > -2048 && distX < 2048 && distY > -2032 && distY < 2032)
					{
						stones[pos + 3] = 0;
						stones[pos + 6] = 0;
						stones[pos] = 5;
					}
				}

				break;

				case 1:
				{
					stones[pos + 6] -= elapsed;
					int distX = stoneX - playerX;

					if (distX > 0)
					{
						stones[pos + 3] = 2;
					}
					else
					{
						stones[pos + 3] = 3;
					}

					if (stones[pos + 6] <= 0)
					{
						int delay = rng.nextInt() % 3000;

						if (delay < 0)
						{
							delay = -delay;
						}

						stones[pos + 6] = (short) (delay + 1000);

						if (distX > 0)
						{
							stones[pos] = 2;
						}
						else
						{
							stones[pos] = 3;
						}
					}
				}

				break;

				case 2:
				case 3:
				{
					int moveY = walkStep / 2;
					int moveX = -chaseStep;
					stones[pos + 3] = (short) (0 + (tick >> 2 & 1));

					if (stones[pos] == 3)
					{
						moveX = chaseStep;
						stones[pos + 3] = (short) (0 + (tick >> 2 & 1));
					}

					boolean turn = false;
					boolean rolling = true;

					if (stoneX + moveX <= 0 || stoneX + moveX + stoneWidth > columns * 12 << 4)
					{
						moveX = 0;
						turn = true;
					}

					boolean collided = false;

					if (physics.testMove(stoneX, stoneY - stoneHeight, stoneWidth, stoneHeight, moveX, moveY))
					{
						collided = true;

						if (moveX != physics.getMoveX() && moveY != physics.getMoveY())
						{
							turn = true;
						}

						// An unblocked downward push means no ground, so the stone stops rolling
						// and falls.
						if (moveY == physics.getMoveY() && physics.getMoveY() > 0)
						{
							rolling = false;
							stones[pos + 6] = 0;
							stones[pos] = 5;
						}

						moveX = physics.getMoveX();
						moveY = physics.getMoveY();
					}

					// turn around at the edge of a platform
					if (!turn && collided && rolling)
					{
						if (stones[pos] == 2)
						{
							int ahead = (stoneX >> 4) / 12 + ((stoneY >> 4) + 1) / 12 * columns;

							if (tileWalkable[tiles[ahead]] == 0)
							{
								turn = true;
							}
						}
						else if (stones[pos] == 3)
						{
							int ahead = ((stoneX >> 4) + 11) / 12 + (stoneY + 16 >> 4) / 12 * columns;

							if (tileWalkable[tiles[ahead]] == 0)
							{
								turn = true;
							}
						}
					}

					if (rolling)
					{
						if (turn)
						{
							if (stones[pos] == 2)
							{
								stones[pos] = 3;
							}
							else if (stones[pos] == 3)
							{
								stones[pos] = 2;
							}
						}
						else
						{
							stones[pos + 1] += moveX;
							stones[pos + 2] += moveY;
							stones[pos + 6] -= elapsed;

							if (stones[pos + 6] < 0)
							{
								int delay = rng.nextInt() % 2000;

								if (delay < 0)
								{
									delay = -delay;
								}

								stones[pos + 6] = (short) (delay + 500);
								stones[pos] = 1;
							}
						}
					}

					int distX = stoneX - playerX;
					int distY = stoneY - playerY;

					if (rolling && (distX < -2252 || distX > 2252 || distY < -2235 || distY > 2235))
					{
						stones[pos + 3] = 0;
						stones[pos] = 0;
					}

					break;
				}

				case 4:
				{
					int distX = stoneX - playerX;
					int distY = stoneY - playerY;
					stones[pos + 3] = 0;

					if (distX > -1024 && distX < 1024 && distY > -1008 && distY < 1008)
					{
						int delay = 1 + rng.nextInt() % 500;

						if (delay < 0)
						{
							delay = -delay;
						}

						if (distX > 0)
						{
							stones[pos + 3] = 3;
						}
						else
						{
							stones[pos + 3] = 2;
						}

						stones[pos + 6] = (short) delay;
						stones[pos] = 1;
					}

					break;
				}

				case 5:
				{
					int moveX = 0;
					int moveY;
					// The falling speed is not scaled here: at most 60 sixteenths per step.
					stones[pos + 6] += gravity;

					if (stones[pos + 6] < -maxVerticalSpeed)
					{
						moveY = -maxVerticalSpeed;
					}
					else if (stones[pos + 6] > maxVerticalSpeed)
					{
						moveY = maxVerticalSpeed;
					}
					else
					{
						moveY = stones[pos + 6];
					}

					stones[pos + 3] = (short) (0 + (tick >> 2 & 1));

					// Landing on a solid tile grounds the stone in state 4.
					if (physics.testMoveSolid(stoneX, stoneY - stoneHeight, stoneWidth, stoneHeight, moveX, moveY, tileSolid))
					{
						if (moveY != physics.getMoveY())
						{
							stones[pos] = 4;
						}

						moveY = physics.getMoveY();
					}

					stones[pos + 2] += moveY;

					break;
				}
			}
		}
	}

	/**
	 * The boss wakes within 128 pixels, waits, then jumps at the player, and each landing shakes
	 * the screen and starts rain for a while. A hit costs hitPower health and makes a grounded
	 * boss jump toward the player. On defeat it either releases a friend, who falls, lands and
	 * opens a dialog after 2000 ms before a plate is pressed, or it sinks, opens a dialog at step
	 * 78 and then finishes the game. States: 0 dormant, 5 grounded, 3/4 jumping left/right, 2
	 * sinking, 1 friend falling, -1 done.
	 */
	private void updateLargeGolems(int elapsed)
	{
		int playerCenterX = playerX + 80;
		int playerCenterY = playerY - 144;
		int golemWidth = 464;
		int golemHeight = 368;
		int friendWidth = 192;
		int friendHeight = 256;
		// walkStep * 2 / 3 = 46 * 2 / 3 = 30 sixteenths per step.
		int walkSpeed = walkStep * 2 / 3;

		for (int pos = 0; pos < largeGolems.length; pos += largeGolemStride)
		{
			short golemX = largeGolems[pos + 1];
			short golemY = largeGolems[pos + 2];

			if (largeGolems[pos + 5] >= 0)
			{
				largeGolems[pos + 5] -= elapsed;
			}

			// defeated: either release the captured friend or sink away
			if (largeGolems[pos + 5] <= 0 && largeGolems[pos + 4] <= 0 && largeGolems[pos] >= 5)
			{
				// Defeat winds down the rain.
				rainState = 3;

				if (largeGolems[pos + 10] == 1)
				{
					largeGolems[pos] = 1;
					largeGolems[pos + 6] = 0;
					largeGolems[pos + 7] = (short) (jumpSpeed * 2 / 3);
					// The friend's box is centred on the boss horizontally with its bottom 3
					// pixels above the boss's bottom, and it starts falling with speed -99.
					largeGolems[pos + 8] = (short) (largeGolems[pos + 1] + 224 - 96);
					largeGolems[pos + 9] = (short) (largeGolems[pos + 2] - 176 + 128);
				}
				else
				{
					largeGolems[pos + 6] = 0;
					largeGolems[pos + 7] = largeGolems[pos + 2];
					largeGolems[pos] = 2;
				}
			}

			if (slingState == 1 && largeGolems[pos] > 2)
			{
				int yoyoCenterX = yoyoX + 80;
				int yoyoCenterY = yoyoY - 64;
				int distX = yoyoCenterX - (largeGolems[pos + 1] + 224);
				int distY = largeGolems[pos + 2] - 176 - yoyoCenterY;

				if (distX > -224 && distX < 224 && distY > -176 && distY < 176)
				{
					yoyoSpeed = maxYoyoSpeed;
					slingState = 2;

					if (largeGolems[pos + 5] <= 0)
					{
						largeGolems[pos + 5] = 1000;
					}

					largeGolems[pos + 4] -= hitPower;

					if (largeGolems[pos + 4] > 0)
					{
						SoundPlayer.playHit();
					}
					else
					{
						SoundPlayer.playKill();
					}

					// A boss that is not already jumping answers the hit by jumping toward the
					// player.
					if (largeGolems[pos + 4] >= 0 && largeGolems[pos] != 3 && largeGolems[pos] != 4)
					{
						if (golemX - playerX > 0)
						{
							largeGolems[pos + 7] = (short) (jumpSpeed * 2 / 3);
							largeGolems[pos] = 3;
						}
						else
						{
							largeGolems[pos + 7] = (short) (jumpSpeed * 2 / 3);
							largeGolems[pos] = 4;
						}
					}
				}
			}

			if (largeGolems[pos] > 0 && largeGolems[pos + 4] > 0)
			{
				int distX = playerCenterX - (largeGolems[pos + 1] + 224);
				int distY = largeGolems[pos + 2] - 176 - playerCenterY;

				if (distX >= -160 && distX <= 160 && distY >= -320 && distY <= 320 && invulnTicks <= 0)
				{
					onHit();
				}
			}

			switch (largeGolems[pos])
			{
				case -1:

					if (largeGolems[pos + 12] >= 0)
					{
						pressPlate(largeGolems[pos + 12]);
						largeGolems[pos + 12] = -1;
					}

					break;

				case 0:
				{
					int distX = golemX - playerX;
					int distY = golemY - playerY;

					if (distX > -2048 && distX < 2048 && distY > -2032 && distY < 2032)
					{
						SoundPlayer.playBossWake();
						largeGolems[pos + 6] = 2000;
						largeGolems[pos] = 5;
					}

					break;
				}

				case 1:
				{
					int moveX = -walkSpeed;

					if (largeGolems[pos + 3] < 2)
					{
						largeGolems[pos + 3] = 1;
					}
					else
					{
						moveX = walkSpeed;
						largeGolems[pos + 3] = 3;
					}

					// After the first landing slot 6 is non-zero, so the friend stops moving
					// sideways.
					if (largeGolems[pos + 6] != 0)
					{
						moveX = 0;
					}

					short friendX = largeGolems[pos + 8];
					short friendY = largeGolems[pos + 9];
					// Gravity here is 31 * 2 / 3 = 20.
					largeGolems[pos + 7] += gravity * 2 / 3;
					int moveY;

					if (largeGolems[pos + 7] < -maxVerticalSpeed)
					{
						moveY = -maxVerticalSpeed;
						moveX = 0;
					}
					else if (largeGolems[pos + 7] > maxVerticalSpeed)
					{
						moveY = maxVerticalSpeed;
					}
					else
					{
						moveY = largeGolems[pos + 7];
					}

					if (physics.testMove(friendX, friendY - friendHeight, friendWidth, friendHeight, moveX, moveY))
					{
						if (moveY != physics.getMoveY())
						{
							if (moveY < 0)
							{
								largeGolems[pos + 7] = 0;
							}
							else
							{
								largeGolems[pos + 6] += elapsed;

								// the released friend has landed long enough: start its dialog
								if (largeGolems[pos + 6] > 2000)
								{
									rewardIndex = 0;

									// Skips entries by their line counts. Entry number 2, after
									// entries of 1 and 3 lines, starts at offset 4 + 8 = 12.
									for (int skipped = 0; skipped < largeGolems[pos + 11]; skipped++)
									{
										rewardIndex += 2 + rewards[rewardIndex + 1] * 2;
									}

									dialogTimer = -1;
									rewardCount = rewards[rewardIndex + 1];
									dialogId = rewards[rewardIndex + 2];
									dialogSpeaker = rewards[rewardIndex + 3];
									dialog.setText(GameMIDlet.getGameText(dialogId));
									state = 6;
									SoundPlayer.playStory();
									largeGolems[pos] = -1;
								}
							}
						}

						moveX = physics.getMoveX();
						moveY = physics.getMoveY();
					}

					largeGolems[pos + 8] += moveX;
					largeGolems[pos + 9] += moveY;

					break;
				}

				case 2:

					// Sinking counts steps in slot 6. For 67 steps the boss moves down 4 and
					// across 1 sixteenth with dust kept on, then stands still. Step 78 opens its
					// dialog, and the first step after the dialog finishes the game.
					largeGolems[pos + 6]++;

					if (largeGolems[pos + 6] < 68)
					{
						largeGolems[pos + 5] = 1000;

						if (largeGolems[pos + 3] < 2)
						{
							largeGolems[pos + 3] = 1;
						}
						else
						{
							largeGolems[pos + 3] = 3;
						}

						if ((largeGolems[pos + 6] & 1) == 0)
						{
							largeGolems[pos + 1]++;
						}
						else
						{
							largeGolems[pos + 1]++;
						}

						largeGolems[pos + 2] += 4;

						break;
					}

					largeGolems[pos + 5] = -1000;

					if (largeGolems[pos + 3] < 2)
					{
						largeGolems[pos + 3] = 0;
					}
					else
					{
						largeGolems[pos + 3] = 2;
					}

					if (largeGolems[pos + 6] == 78)
					{
						rewardIndex = 0;

						for (int skipped = 0; skipped < largeGolems[pos + 11]; skipped++)
						{
							rewardIndex += 2 + rewards[rewardIndex + 1] * 2;
						}

						dialogTimer = -1;
						rewardCount = rewards[rewardIndex + 1];
						dialogId = rewards[rewardIndex + 2];
						dialogSpeaker = rewards[rewardIndex + 3];
						dialog.setText(GameMIDlet.getGameText(dialogId));
						state = 6;
						SoundPlayer.playBossDefeat();

						break;
					}

					if (largeGolems[pos + 6] > 78)
					{
						levelIndex = 0;
						playing = false;
						finished = true;
					}

					break;

				case 3:
				case 4:
				{
					int moveX = -walkSpeed;
					largeGolems[pos + 3] = 1;

					if (largeGolems[pos] == 4)
					{
						moveX = walkSpeed;
						largeGolems[pos + 3] = 3;
					}

					largeGolems[pos + 7] += gravity * 2 / 3;
					int moveY;

					if (largeGolems[pos + 7] < -maxVerticalSpeed)
					{
						moveY = -maxVerticalSpeed;
						moveX = 0;
					}
					else if (largeGolems[pos + 7] > maxVerticalSpeed)
					{
						moveY = maxVerticalSpeed;
					}
					else
					{
						moveY = largeGolems[pos + 7];
					}

					if (physics.testMove(golemX, golemY - golemHeight, golemWidth, golemHeight, moveX, moveY))
					{
						if (moveY != physics.getMoveY())
						{
							if (moveY < 0)
							{
								largeGolems[pos + 7] = 0;
							}
							else
							{
								// landing shakes the screen
								largeGolems[pos + 6] = 6000;
								largeGolems[pos] = 5;
								// rainTimer 2000 makes the rain start once it passes 1000, one
								// second after landing.
								holdRain = true;
								rainTimer = 2000;
								rainState = 1;
							}
						}

						moveX = physics.getMoveX();
						moveY = physics.getMoveY();
					}

					largeGolems[pos + 1] += moveX;
					largeGolems[pos + 2] += moveY;

					break;
				}

				case 5:
				{
					largeGolems[pos + 6] -= elapsed;

					// The 6000 ms landing timer stops the rain once it drops below 3500. Rain
					// therefore stops 2500 ms after landing, about 1500 ms after it started.
					if ((rainState == 1 || rainState == 2) && largeGolems[pos + 6] < 3500)
					{
						rainState = 3;
					}

					int distX = golemX - playerX;

					if (distX > 0)
					{
						largeGolems[pos + 3] = 0;
					}
					else
					{
						largeGolems[pos + 3] = 2;
					}

					largeGolems[pos + 3] += tick / 8 & 1;

					// After the wait, a player within 128 pixels draws a jump toward them.
					if (largeGolems[pos + 6] <= 0)
					{
						int distY = golemY - playerY;

						if (distX > -2048 && distX < 2048 && distY > -2032 && distY < 2032)
						{
							if (distX > 0)
							{
								largeGolems[pos + 7] = (short) (jumpSpeed * 2 / 3);
								largeGolems[pos] = 3;

								break;
							}

							largeGolems[pos + 7] = (short) (jumpSpeed * 2 / 3);
							largeGolems[pos] = 4;
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * Draws active records, with frame slot 3 selecting a column of the given width and the bottom
	 * at the record's y. Dust appears while the hit timer runs or the enemy is dead, using the
	 * second kind above 700 ms.
	 */
	private void drawEnemies(Graphics graphics, Image image, short[] records, int stride, int width, int height)
	{
		for (int pos = 0; pos < records.length; pos += stride)
		{
			if (records[pos] > 0)
			{
				int screenX = (records[pos + 1] >> 4) - cameraX;
				int screenY = (records[pos + 2] >> 4) - cameraY - height;

				if (screenX + width >= 0 && screenY + height >= 0 && screenX < 128 && screenY < 127)
				{
					graphics.setClip(screenX, screenY, width, height);
					graphics.drawImage(image, screenX - width * records[pos + 3], screenY, Graphics.TOP | Graphics.LEFT);
				}

				if (records[pos + 5] > 0 || records[pos + 4] <= 0)
				{
					int dustX = (records[pos + 1] >> 4) - cameraX;
					int dustY = (records[pos + 2] >> 4) - cameraY;

					if (records[pos + 5] > 700)
					{
						drawDust(graphics, dustX - 3, dustY + 3, width + 6, height + 6, 3, 1);
					}
					else
					{
						drawDust(graphics, dustX - 3, dustY + 3, width + 6, height + 6, 3, 0);
					}
				}
			}
		}
	}

	/**
	 * Scatters count random particles inside the box less one particle size (8x7), rising from y.
	 * Kind 0 uses effects 7 to 9 and kind 1 uses 10 to 12.
	 */
	private void drawDust(Graphics graphics, int x, int y, int width, int height, int count, int kind)
	{
		width -= 8;
		height -= 7;

		if (width <= 0)
		{
			width = 1;
		}

		if (height <= 0)
		{
			height = 1;
		}

		for (int particle = 0; particle < count; ++particle)
		{
			int offsetX = rng.nextInt() % width;

			if (offsetX < 0)
			{
				offsetX = -offsetX;
			}

			int offsetY = rng.nextInt() % height;

			if (offsetY > 0)
			{
				offsetY = -offsetY;
			}

			int frame = rng.nextInt() % 3;

			if (frame < 0)
			{
				frame = -frame;
			}

			drawEffect(graphics, x + offsetX, y + offsetY, 7 + kind * 3 + frame);
		}
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * Cuts count cells of width x height from a sheet, left to right and then down, by drawing the
	 * sheet at a negative offset into each new image. On a 48-pixel sheet with 12-pixel cells,
	 * cell 4 uses offset -48, giving x 0 and y -12 (the second row); cell 5 uses -60, giving x -12
	 * and y -12.
	 */
	private Image[] splitImage(Image source, int offset, int count, int width, int height)
	{
		Image[] images = new Image[count];
		int index = 0;

		while (index < count)
		{
			images[index] = Image.createImage(width, height);
			int imageX = offset % source.getWidth();
			int imageY = offset / source.getWidth() * height;
			images[index].getGraphics().drawImage(source, imageX, imageY, Graphics.TOP | Graphics.LEFT);
			++index;
			offset -= width;
		}

		return images;
	}

	public Image[] loadTileImages() throws Exception
	{
		// 44 tiles of 12x12 pixels.
		return splitImage(Image.createImage("/tiles.png"), 0, 44, 12, 12);
	}

	/**
	 * Writes one record to the YOYO store. It holds a progress flag, then for levels past 0 the
	 * level, arrival tile, four pickup grids, maxHealth, hitPower and six tool flags. The first
	 * existing record is overwritten, otherwise one is added, and loadGame reads the same order.
	 */
	private void saveGame()
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("YOYO", true);
			byte[] data = null;
			ByteArrayOutputStream buffer = null;

			try
			{
				buffer = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(buffer);
				// At level 0 only the flag is written, so a later load keeps the defaults.
				output.writeBoolean(levelIndex > 0);

				if (levelIndex > 0)
				{
					output.writeByte(levelIndex);
					output.writeByte(savedTileX);
					output.writeByte(savedTileY);
					writeGrid(output, heartPickups);
					writeGrid(output, keyPickups);
					writeGrid(output, maxHealthPickups);
					writeGrid(output, toolPickups);
					output.writeByte(maxHealth);
					output.writeByte(hitPower);

					for (int tool = 0; tool < toolUnlocked.length; ++tool)
					{
						output.writeBoolean(toolUnlocked[tool]);
					}
				}

				data = buffer.toByteArray();
			}
			catch (Exception e) {}
			finally
			{
				if (buffer != null)
				{
					buffer.close();
				}

				buffer = null;
			}

			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				int recordId = records.nextRecordId();
				store.setRecord(recordId, data, 0, data.length);
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// A failed write leaves the store open.
			try { if (store != null) store.closeRecordStore(); } catch (Exception e2) {}
		}
	}

	/**
	 * Opens the store without creating it, so a first run throws and keeps the defaults. Health
	 * restarts at the saved maxHealth.
	 */
	private void loadGame()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("YOYO", false);

			if (store.getNumRecords() > 0)
			{
				byte[] data = store.enumerateRecords(null, null, false).nextRecord();
				DataInputStream input = null;

				try
				{
					input = new DataInputStream(new ByteArrayInputStream(data));

					if (input.readBoolean())
					{
						playing = true;
						finished = false;
						levelIndex = input.readByte();
						savedTileX = input.readByte();
						savedTileY = input.readByte();
						heartPickups = readGrid(input);
						keyPickups = readGrid(input);
						maxHealthPickups = readGrid(input);
						toolPickups = readGrid(input);
						maxHealth = input.readByte();
						health = maxHealth;
						hitPower = input.readByte();

						for (int tool = 0; tool < toolUnlocked.length; ++tool)
						{
							toolUnlocked[tool] = input.readBoolean();
						}
					}
				}
				catch (Exception e) {}
				finally
				{
					if (input != null)
					{
						input.close();
					}

					input = null;
				}
			}

			store.closeRecordStore();
		}
		catch (Exception e) {}
	}

	/**
	 * Writes the row count, then each row's length and bytes. readGrid reads the lengths back as
	 * signed bytes, so they must stay within 0 to 127.
	 */
	private void writeGrid(DataOutputStream output, byte[][] grid) throws Exception
	{
		output.writeByte(grid.length);

		for (int row = 0; row < grid.length; ++row)
		{
			output.writeByte(grid[row].length);

			for (int column = 0; column < grid[row].length; ++column)
			{
				output.writeByte(grid[row][column]);
			}
		}
	}

	/**
	 * Reverses writeGrid, sizing each row from its stored length.
	 */
	private byte[][] readGrid(DataInputStream input) throws Exception
	{
		byte[][] grid = new byte[input.readByte()][];

		for (int row = 0; row < grid.length; ++row)
		{
			grid[row] = new byte[input.readByte()];

			for (int column = 0; column < grid[row].length; ++column)
			{
				grid[row][column] = input.readByte();
			}
		}

		return grid;
	}
}
