/*
 * Gives a full-screen game canvas its own soft-key menu, frame timing and saved settings, which
 * subclasses build on by overriding renderGame, update(int, int) and the key hooks. Commands are
 * kept in a priority-sorted list rather than on the canvas; a soft key copies their labels into a
 * List, and a selection is passed to the listener set by setCommandListener. The no-argument
 * update() is meant to be called repeatedly: it measures the time since the last tick, smooths it,
 * calls the game update and repaints. setMidlet must come before init, and init before any command
 * or menu call, since init builds the list and menu.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BaseScreen extends FullCanvas implements CommandListener {
    /**
     * Starts true, so update() only sleeps until reset or resume clears it.
     */
    private boolean paused = true;
    protected GameMIDlet midlet;
    public boolean running = false;
    /**
     * Rolling sums: each slot collects the deltas of the frames since it was last read, and holds
     * five of them at the moment it is read.
     */
    private int[] frameSamples;
    private int averageDelta;
    private int sampleIndex;
    private int initialDelta;
    private int maxDelta;
    /**
     * Sum of the capped deltas since the last reset, passed to the game update as its elapsed
     * time.
     */
    private int elapsedTotal;
    public static Command cmdNewGame;
    public static Command cmdContinue;
    public static Command cmdHelp;
    public static Command cmdQuit;
    public static Command cmdReturn;
    public static Command cmdAbout;
    public static Command cmdSoundOn;
    public static Command cmdSoundOff;
    public static byte[] settings = { 1, 1, 1 }; // index 1 = sound on/off
    /**
     * The sound value the command list currently shows; syncCommands compares it with settings[1]
     * to know when to swap the sound command.
     */
    public byte soundState;
    /**
     * Static, so it is shared by every screen; syncCommands reads it on each reset, resume and
     * menu opening.
     */
    public static boolean continueEnabled = false;

    private List menuList;
    /**
     * Commands in menu order; the index of a command here is the index of its row in menuList.
     */
    private Vector commandList;
    private Command cmdBack, cmdSelect;
    private CommandListener listener;

    private Image softkeyImage;
    private long lastTickTime;
    /**
     * Counts ticks so update() can add a longer sleep after every 251 of them.
     */
    private int frameCounter = 0;

    public BaseScreen() {
        frameSamples = new int[5];
        averageDelta = 20;
        maxDelta = 500;
        initialDelta = 20;
    }

    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The menu and command list belong to each screen, but the shared commands and the settings
     * are built only on the first call in the program, while cmdNewGame is still null.
     */
    public void init(Object arg) throws Exception {
		cmdBack = new Command(midlet.getString(5),
				Command.BACK, 2);
		cmdSelect = new Command(midlet.getString(19),
				Command.OK, 1);
		menuList = new List("Yoyo Fighter", Choice.IMPLICIT);
		menuList.addCommand(cmdBack);
		menuList.addCommand(cmdSelect);
		menuList.setCommandListener(this);
		commandList = new Vector();

		if (cmdNewGame == null) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("AppData",
						true);
				// A new store is empty, so the defaults become record 1, the id that later reads
				// and saveSettings use.
				if (store.getNumRecords() == 0) {
					// no record yet - store the default settings
					store.addRecord(settings, 0, settings.length);
				} else {
					// already have settings
					// read them
					settings = store.getRecord(1);
				}
				store.closeRecordStore();

				store = null;
			} catch (Exception e) {
				e.printStackTrace();
				// A failed read leaves the store open.
				try { if (store != null) store.closeRecordStore(); } catch (Exception e2) { }
			}

			// A failed read keeps the default settings, so sound then starts on.
			SoundPlayer.setEnabled(settings[1] == 1);
			soundState = settings[1];

			cmdReturn = new Command(midlet.getString(5),
					Command.BACK, 2);
			cmdContinue = new Command(midlet.getString(0),
					Command.SCREEN, 1);
			cmdNewGame = new Command(midlet.getString(10),
					Command.SCREEN, 2);
			cmdHelp = new Command(midlet.getString(1),
					Command.SCREEN, 6);
			cmdSoundOn = new Command(midlet.getString(14)
					+ midlet.getString(12), Command.SCREEN, 3);
			cmdSoundOff = new Command(midlet.getString(14)
					+ midlet.getString(13), Command.SCREEN, 3);
			cmdAbout = new Command(midlet.getString(11),
					Command.SCREEN, 7);

			cmdQuit = new Command(midlet.getString(3), Command.EXIT,
					8);
		}
        
        // These calls go to the override below, so they only fill commandList.
        addCommand(cmdNewGame);
        addCommand(cmdHelp);
		if (settings[1] == 1)
			addCommand(cmdSoundOn);
		else
			addCommand(cmdSoundOff);
		soundState = settings[1];

        if(cmdAbout != null)
            addCommand(cmdAbout);

        addCommand(cmdQuit);

        if(softkeyImage == null)
            softkeyImage = Image.createImage("/softkey.png");
    }

    public void renderGame(Graphics g) {
    }

    public void handleKeyDown(int keyCode, int gameAction) {
    }

    public void handleKeyUp(int code, int action) {
    }

    public void handleKeyRepeat(int code, int action) {
    }

    
    /**
     * Unlike resume, also reseeds the frame statistics; both restart lastTickTime so the first
     * delta does not include the time spent paused.
     */
    public void reset() {
        syncCommands();
        running = true;
        paused = false;
        resetFrameStats();
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Clears the slots and gives slot i a head start of (5-i) times initialDelta, e.g. 100, 80,
     * 60, 40, 20 for 20 ms, so each slot in turn holds a five-frame sum when it is read.
     */
    private void resetFrameStats() {
        elapsedTotal = 0;
        sampleIndex = 0;

        for (int i = 0; i < frameSamples.length; i++)
            frameSamples[i] = 0;

        for(int i=frameSamples.length-1;i>=0;i--)
        {
            for(int j=i;j>=0;j--)
            {
                frameSamples[j] += initialDelta;
            }
        }

        averageDelta = initialDelta;
    }

    /**
     * Deltas above maxDelta count as maxDelta, so a 2000 ms stall counts as 500. After a reset the
     * slots are 100, 80, 60, 40, 20; a 30 ms frame makes them 130, 110, 90, 70, 50, reads slot 0
     * as 130 / 5 = 26 and zeroes it; a second 30 ms frame reads slot 1 as 140 / 5 = 28.
     */
    private void recordFrameTime(int delta) {
        if (delta > maxDelta)
            delta = maxDelta;

        elapsedTotal += delta;

        for (int i = 0; i < frameSamples.length; i++) {
            frameSamples[i] += delta;
        }

        // Integer division, so the average is rounded down.
        averageDelta = frameSamples[sampleIndex] / frameSamples.length;
        frameSamples[sampleIndex] = 0;

        sampleIndex = (sampleIndex + 1) % frameSamples.length;
    }

    public void pause() { // called when screen loses focus
        paused = true;
    }

    public void resume() {
        paused = false;
        running = true;
        syncCommands();
        lastTickTime = System.currentTimeMillis();
    }

    public void stop() {
        running = false;
        paused = false;
    }

    public void release()
    {
    }

    /**
     * The store is opened without creating it, so this relies on init having created record 1
     * first; record 1 is replaced with the current settings.
     */
    public void saveSettings() {
        // reference to the record store
        RecordStore store = null;
        try {
            // open store
            store = RecordStore.openRecordStore("AppData", false);

            store.setRecord(1, settings, 0, settings.length);

            // close store
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write leaves the store open.
            try { if (store != null) store.closeRecordStore(); } catch (Exception e2) { }
        }
    }

    public void update(int delta, int elapsed) {
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Before running is set, the screen is filled black on colour displays and white otherwise.
     * The clip is reset so the softkey image, anchored at its bottom left corner two pixels from
     * the left edge, is drawn whatever clip renderGame left.
     */
    public void paint(Graphics g) {
        if (running)
            renderGame(g);
        else {
            if (Display.getDisplay(midlet).isColor())
                g.setColor(0, 0, 0);
            else
                g.setColor(255, 255, 255);

            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // reset the clip to the full screen
        g.setClip(0, 0, getWidth(), getHeight());

        // draw softkey image
        g.drawImage(softkeyImage, 2, this.getHeight() - 1, Graphics.BOTTOM
                | Graphics.LEFT);
    }

	/**
	 * Both soft keys open the menu and reach no game hook, so the menu opens even during play.
	 */
	protected void keyPressed(int keyCode) {
		// check for soft keys
		if (keyCode == -6	 || keyCode == -7) {
			showMenu();
		} else if (keyCode == -5) {
			// the select key acts as key 5 and the FIRE game action
			handleKeyDown(KEY_NUM5, FIRE);
		} else {
			handleKeyDown(keyCode, this.getGameAction(keyCode));
		}
	}

	protected void keyReleased(int keyCode) {
		// check for soft keys
		if (keyCode == -6 || keyCode == -7) {
			// do nothing
		} else if (keyCode == -5) {
			// select key
			handleKeyUp(KEY_NUM5, FIRE);
		} else {
			handleKeyUp(keyCode, this.getGameAction(keyCode));
		}
	}

	protected void keyRepeated(int keyCode) {
		// check for soft keys
		if (keyCode == -6 || keyCode == -7) {
			// do nothing
		} else if (keyCode == -5) {
			// select key
			handleKeyRepeat(KEY_NUM5, FIRE);
		} else {
			handleKeyRepeat(keyCode, this.getGameAction(keyCode));
		}
	}

    // Called when the screen is hidden
    public void hideNotify() {
        // If the screen was running then pause it
        if (this.running && !this.isPaused()) {
            this.pause();
        }
    }

    // Called when the screen is shown
    public void showNotify() {
        // If running and paused then resume
        if (this.running && this.isPaused()) {
            this.resume();
        }
    }

    /**
     * While paused, or while another displayable is shown, the loop sleeps 100 ms instead of
     * painting. Any exception is printed and swallowed so the caller's loop keeps going.
     */
    public void update() {
        try {
            if (!isPaused()) {
                long now = System.currentTimeMillis();
                int delta = (int) (now - lastTickTime);
                lastTickTime = now;

                recordFrameTime(delta);
                update(averageDelta, elapsedTotal);
                Display d = Display.getDisplay(midlet);
                // serviceRepaints makes paint finish before update() returns, so a tick does not
                // start while a frame is still being drawn.
                if (d.getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                } else {
                    Thread.sleep(100);
                }
            } else {
                Thread.sleep(100);
            }

            // The counter reaches 251 before the 50 ms sleep; every other tick sleeps 1 ms.
            frameCounter++;
            if (frameCounter > 250) {
                Thread.sleep(50);
                frameCounter = 0;
            } else
                Thread.sleep(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A sound command with the old state is replaced at its place, so its menu position stays the
     * same.
     */
    public void syncCommands() {
        if (soundState != settings[1]) {
            if (soundState == 1)
                swapCommand(cmdSoundOn, cmdSoundOff);
            else
                swapCommand(cmdSoundOff, cmdSoundOn);

            soundState = settings[1];
        }

        // Removing first means the continue command is listed only while continueEnabled is set.
        removeCommand(cmdContinue);

        if (continueEnabled)
            addCommand(cmdContinue);
    }

    public static void setContinueEnabled(boolean enabled) {
        continueEnabled = enabled;
    }

    /**
     * Overrides the canvas method, so commands are never put on the canvas. A duplicate is
     * ignored; a new command goes before the first one with a higher priority, so equal priorities
     * keep the order they were added in. With priorities 2, 6, 7, adding 3 puts it at index 1.
     */
    public void addCommand(Command cmd) {
        if (!commandList.contains(cmd)) {
            int insertAt = -1;

            for (int i = 0; i < commandList.size(); i++) {
                if (((Command) commandList.elementAt(i)).getPriority() > cmd
                        .getPriority()) {
                    insertAt = i;
                    break;
                }
            }

            if (insertAt == -1)
                commandList.addElement(cmd);
            else
                commandList.insertElementAt(cmd, insertAt);
        }
    }

    /**
     * Keeps the index, so the menu row can be relabelled in place when the menu is filled; nothing
     * happens if cmdOld is absent.
     */
    public void swapCommand(Command cmdOld, Command cmdNew) {
        int index = -1;

        for (int i = 0; i < commandList.size(); i++) {
            if (commandList.elementAt(i) == cmdOld) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            commandList.setElementAt(cmdNew, index);

            if (menuList.size() > 0)
                menuList.set(index, cmdNew.getLabel(), null);
        }
    }

    public void removeCommand(Command cmd) {
        commandList.removeElement(cmd);
    }

    public void setCommandListener(CommandListener cl) {
        listener = cl;
    }

    /**
     * Returning while the menu is shown stops a second soft key from rebuilding it under the user.
     */
    public void showMenu() {
        Display d = Display.getDisplay(midlet);

        if (d.getCurrent() == menuList)
            return;

        // The rows are rebuilt from commandList after syncing, so row i always names commandList
        // element i.
        syncCommands();

        // delete the items one by one
        while (menuList.size() > 0) {
            menuList.delete(0);
        }

        for (int i = 0; i < commandList.size(); i++)
            menuList
                    .append(((Command) commandList.elementAt(i)).getLabel(), null);

        d.setCurrent(menuList);
    }

    public void onMenuClosed() {
        // default behaviour does nothing
    }

	public void commandAction(Command c, Displayable d) {
		// && binds tighter than ||, so cmdBack and cmdSelect are handled from any displayable.
		// cmdSelect goes to the listener with the selected menu item, like a selection does.
		if (d == menuList && c == List.SELECT_COMMAND || c == cmdBack
				|| c == cmdSelect) {
			// A selection is passed on with this canvas as the displayable, so a listener sees the
			// same source as for canvas commands; setCommandListener must have been called first.
			if (c == cmdBack) {
				onMenuClosed();
				Display.getDisplay(midlet).setCurrent(this);

                // Emptied so showMenu fills the menu again from the current command list.
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
            } else
				listener.commandAction((Command) commandList.elementAt(menuList
						.getSelectedIndex()), this);
		}
	}
}
