/*
 * Provides a reusable game canvas whose game-specific drawing, input and update hooks are left
 * empty, around a paused/playing state, a smoothed frame timer and an in-game command menu. init
 * loads the sound setting from the "AppData" record store and builds the shared commands, then
 * start begins play. Each runLoop call advances the timer, calls onUpdate with the averaged frame
 * time and repaints. The start command, or the canvas being hidden, only sets the static pending
 * flags; runLoop acts on them after the current frame, pausing and then showing a priority-ordered
 * List of commands. Selections in that list are passed to the listener given to
 * setCommandListener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

// The game canvas
public class GameCanvas extends Canvas implements CommandListener {    
    
    /**
     * Needed before init, which reads command labels through getString, and for every Display
     * lookup.
     */
    protected GameMIDlet midlet;                      // The midlet

    // Game loop timer    
    private boolean paused = true;                    // Flaged if the game is paused (freezes updating and timer)
    /**
     * Kept apart from paused: paint draws the game whenever playing is true, even while updates
     * are frozen.
     */
    public boolean playing = false;                   // Is the game loop started/playing?

    // Timer stuff    
    private int[] frameTimes = new int[5];            // Frame times
    /**
     * Passed to onUpdate as the per-frame interval, so game logic advances by a smoothed step
     * rather than by the raw gap between two ticks.
     */
    private int   averageFrameTime = 20;              // Average frame time from the last few frames
    private int   frameIndex;                         // Array indexer
    private int   defaultFrameTime = 20;              // Default frame time
    /**
     * A gap of 2000 ms, for example, after a stall is counted as 500, so the game never jumps more
     * than 500 ms in one update.
     */
    private int   maxFrameTime = 500;                 // Maximum frame time (caps long gaps between frames)
    /**
     * Sum of the capped frame gaps since resetTimer, given to onUpdate as the cycle time.
     */
    private int   totalTime;                          // Total time elapsed since the game was started
    
    // Commands    
    public static Command resumeCommand;              // Resume command
    public static Command backCommand;                // Back command
    public static Command helpCommand;                // Help
    public static Command exitCommand;                // Exit
    public static Command cancelCommand;              // Cancel command    
    public static Command optionsCommand;             // Options
    public static Command soundOnCommand;             // Turn sound on    
    public static Command soundOffCommand;            // Turn sound off
    public static Command startCommand;               // Opens the pause menu    
    
    // Saved data        
    public static byte[] saveData = {1, 1, 1};        // Saved data, [1] = sound state
    /**
     * The sound value the menu currently shows; updateCommands compares it with saveData[1] to
     * find out whether the sound entry must be swapped.
     */
    public byte soundState;                           // Current state of the sound
        
    // Misc vars
    public static boolean backVisible = false;        // Should the back button be visible on the canvas menu?
    /**
     * Static, so any code can request the menu; runLoop clears it only after pausing and showing
     * the menu.
     */
    public static boolean pendingMenu = false;        // Flagged if one of the 'pause' buttons were pressed, but is waiting for the last game frame to finish
    public static boolean pendingResume = false;      // Flagged when the game is being paused
    
    // Command menu list    
    private List menuList;                            // The display list    
    /**
     * Its order must match the rows of menuList, because a list selection is mapped back to a
     * command by row index.
     */
    private Vector commands;                          // The commands vector	
    private Command listBackCommand;                  // To return to the game    
    /**
     * The external listener that receives the command chosen from the menu list.
     */
    private CommandListener listener;                 // The command listener for selected list items
    /**
     * Start of the last measured frame; start and resume reset it so that time spent stopped is
     * not counted as a frame.
     */
    private long lastTime;                            // Time of last tick
    
    // Init game
    public GameCanvas() {}
    
    // Get midlet
    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }
    
    // Initialise the menu commands and load saved data
    public void init(Object object) throws Exception {
                   
        // Init data and commands          
        listBackCommand = new Command(midlet.getString(5),  Command.BACK, 2);
        // The list starts empty and gets its rows only when showMenu rebuilds it.
        menuList        = new List("Yoyo Fighter", Choice.IMPLICIT);
        menuList.addCommand(listBackCommand);
        menuList.setCommandListener(this);
        commands = new Vector();
        
        // Check if the commands have not been created yet
        if (resumeCommand == null) {
            // The commands are static, so this block, including loading the saved data, runs only
            // for the first canvas initialised.
            RecordStore game = null; 
            try {
                game = RecordStore.openRecordStore("AppData", true); 
                // On a new store the defaults are written as the first record, which the record
                // store gives ID 1, the ID read back here and written by saveRecord.
                if (game.getNumRecords() == 0){ 
                    game.addRecord(saveData, 0, saveData.length);                    
                } else {
                    saveData = game.getRecord(1);
                }
                game.closeRecordStore();
                game = null;
            } catch (Exception e){}            
            SoundPlayer.setEnabled(saveData[1] == 1);
            soundState = saveData[1];
            
            // Create commands
            cancelCommand   = new Command(midlet.getString(5),  Command.BACK, 2);
            backCommand     = new Command(midlet.getString(0),    Command.SCREEN,   1);
            resumeCommand   = new Command(midlet.getString(10),   Command.SCREEN,     2);            
            helpCommand     = new Command(midlet.getString(1),   Command.SCREEN, 6);
            soundOnCommand  = new Command(midlet.getString(14) + midlet.getString(12),  Command.SCREEN, 3);
            soundOffCommand = new Command(midlet.getString(14) + midlet.getString(13),  Command.SCREEN, 3);
            optionsCommand  = new Command(midlet.getString(11), Command.SCREEN, 7);
            exitCommand     = new Command(midlet.getString(3),      Command.EXIT,     8);
            // Priorities double as the menu order in showMenu: back 1, resume 2, sound 3, help 6,
            // options 7, exit 8.
            startCommand    = new Command(midlet.getString(18),        Command.SCREEN,     1);
        }
        
        // Add commands
        super.addCommand(startCommand);        
        commands.addElement(resumeCommand);
        commands.addElement(helpCommand);
        
        // Add sound commands        
        if (saveData[1] == 1) {
            commands.addElement(soundOnCommand);
        } else {
            commands.addElement(soundOffCommand);
        }
        soundState = saveData[1];
            
        // Add other menu commands
        if (optionsCommand != null) {
            commands.addElement(optionsCommand);
        }                        
        commands.addElement(exitCommand);
    }
    
    // Draw the game to the canvas
    public void drawGame(Graphics graphics) {}
    
    // Called when a key is pressed
    public void onKeyPressed(int keyCode, int gameKeyCode) {} 
    
    // Called when a key is released
    public void onKeyReleased(int keyCode, int gameKeyCode) {}
    
    // Called when a key is repeatedly pressed
    public void onKeyRepeated(int keyCode, int gameKeyCode) {} 
            
    // Start the game
    public void start() {
        // Runs first so the menu reflects the current sound state and back visibility.
        updateCommands();
        playing = true;
        paused = false;
        resetTimer();
        // Without this, the first tick would measure from zero or a stale time and feed one long
        // frame into the timer.
        lastTime = System.currentTimeMillis();
    }
    
    // Reset the time counter to zero
    private void resetTimer() {
        
        // Reset vars
        totalTime = 0;
        frameIndex = 0;
        
        // Clear the slots, then add in the avrage time
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] = 0;
        }
        for (int i = frameTimes.length - 1; i >= 0; --i) {
            for (int j = i; j >= 0; --j) {
                frameTimes[j] += defaultFrameTime;        
            }
        }
        averageFrameTime = defaultFrameTime;
    }

    // Update timer
    private void updateTimer(int difference) {

        // Cap the time as to not push too much game forward
        if (difference > maxFrameTime) {
            difference = maxFrameTime;
        }
        totalTime += difference;
        
        // Quick update
        for (int i = 0; i < frameTimes.length; i++) {
            // Every slot accumulates each gap, and a slot is zeroed only when it is read, so the
            // slot read has gathered the last five gaps.
            frameTimes[i] += difference;
        }
        
        // Calculate avarage time
        int sum = frameTimes[frameIndex] / frameTimes.length;
        
        // Update vars
        frameTimes[frameIndex] = 0;                        
        // Steady 20 ms frames give a slot of 100 at its read, and 100 / 5 yields an average of 20;
        // the index then wraps 4 → 0.
        frameIndex = (++frameIndex) % frameTimes.length;
        averageFrameTime = sum;               
    }

    // Pause the game
    public void pause() {
        if (!paused) {
            paused = true;
        }
    }
    
    // Resume the game
    public void resume() {
        // Clearing paused lets the next runLoop call update again.
        paused = false;
        playing = true;
        updateCommands();
        // Time spent paused is dropped, so the first frame after resuming measures only its own
        // gap.
        lastTime = System.currentTimeMillis();
    }

    // Stop the game loop and cleanup
    public void stop() {
        // With playing false, paint clears the screen instead of drawing the game.
        playing = false;
        paused  = false;
    }

    // Called when a the game is idle
    public void onIdle() {}

    // Save record data
    public void saveRecord() {
        RecordStore game = null;
        try {
            // Passes false, so nothing is created here; if init never created the store, the open
            // throws and the save is dropped silently.
            game = RecordStore.openRecordStore("AppData", false); 
            game.setRecord(1, saveData, 0, saveData.length);                                
            game.closeRecordStore();
            game = null;
        } catch (Exception e){}  
    }
    
    // Called on update
    public void onUpdate(int interval, int cycleTime) {}
    
    // IsPaused?
    public boolean isPaused() {
        return paused;
    }
        
    // Paint canvas graphics
    public synchronized void paint(Graphics graphics) {

        // Check for playing
        if (playing) {
            // Draw game
            drawGame(graphics);
        } else {
            // Clear screen
            graphics.setColor(0,0,0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    // Key handling
    protected void keyPressed(int keyCode) {
        // Translates the raw key code into a game action so subclasses receive both values.
        onKeyPressed(keyCode, getGameAction(keyCode));
    }
    
    // Key handling
    protected void keyReleased(int keyCode) {
        onKeyReleased(keyCode, getGameAction(keyCode));
    }

    // Key handling
    protected void keyRepeated(int keyCode) {
        onKeyRepeated(keyCode, getGameAction(keyCode));
    }

    // On hide notify
    public void hideNotify() {
        // Only requests a pause; runLoop carries it out at the end of its current frame.
        if (playing && !isPaused()) {
            pendingResume = true;            
        }	
    }
        	
    // On show notify
    public void showNotify() {
        // Brings play back on its own when the canvas becomes visible again after being paused.
        if (playing && isPaused()) {
            resume();
        }
    }
        
    // Core game loop
    public void runLoop() {

        try {
       
            // Check for if paused or not
            if (!isPaused()) {

                // Finer tuning of timer
                long lastCurrentTime = System.currentTimeMillis();
                // The cast to int is safe for any realistic gap, and updateTimer caps the value at
                // 500 in any case.
                updateTimer((int)(lastCurrentTime - lastTime));
                lastTime = lastCurrentTime;
                
                // Update
                onUpdate(averageFrameTime, totalTime);
   
                // Render
                if (Display.getDisplay(midlet).getCurrent() == this) {
                    // Skips rendering while another screen, such as the menu list, is showing.
                    repaint();
                }

            } else {
                // Small wait while paused
                Thread.sleep(10);
            }

            // Yield to other threads
            Thread.yield();

            // Check for pause
            if (pendingResume) {
                // Pending requests are handled only after the update and render above, so the
                // frame that was running finishes first.
                if (!isPaused()) {
                    pause();
                }
                pendingResume = false;
            }

            // Check for menu
            if (pendingMenu) {
                if (!isPaused()) {
                    pause();
                }
                // Runs only after pausing, so the game stays frozen while the list is shown.
                showMenu();
                pendingMenu = false;
            }
            
        } catch (Exception e) {}        
    }    
    
    // Update the commands
    public void updateCommands() {

        // Change sound
        if (soundState != saveData[1]) {            
            // A soundState of 1 means the on entry is shown, so it is swapped for off; the
            // opposite case swaps off for on.
            if (soundState == 1) {
                replaceCommand(soundOnCommand, soundOffCommand);
            } else {
                replaceCommand(soundOffCommand, soundOnCommand);
            }
            soundState = saveData[1];
        }
        
        // Reset commands
        commands.removeElement(backCommand);
        // The back entry is always removed first, so it is never listed twice, and it is put back
        // at the front only when backVisible is set.
        if (backVisible) {    
            commands.insertElementAt(backCommand, 0);
        }
    }
        
    // Set if the back button should be visible?
    public static void setBackVisible(boolean visible) {
        backVisible = visible;
    }
    
    // Update a command
    public void replaceCommand(Command findCommand, Command newCommand) {
        // Matches by reference, so only the exact Command instance is replaced; if it is not
        // found, nothing changes.
        int index = -1;
        
        // Find the position of the replaced command
        for (int i = 0; i < commands.size(); i++) {
            if (commands.elementAt(i) == findCommand) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            // Replace command
            commands.setElementAt(newCommand, index);
            // The list row shares the vector index, which showMenu keeps in step; before the first
            // menu the list is empty and only the vector changes.
            if (menuList.size() > 0) {
                menuList.set(index, newCommand.getLabel(), null);
            }
        }
    }
    
    // Set the command listener for list
    public void setCommandListener(CommandListener listener) {
        // Canvas commands, including startCommand, now go to the given listener, while list events
        // still come to this class.
        super.setCommandListener(listener);
        this.listener = listener;
    }
    
    // Show menu
    public synchronized void showMenu() {
        Vector  tempCommands = new Vector();
        List tempList = new List("Yoyo Fighter", Choice.IMPLICIT);
        
        // Check for already been made
        Display display = Display.getDisplay(midlet);
        // Avoids rebuilding the menu when it is already on screen.
        if (display.getCurrent() == menuList) {
            return;
        }
        
        // Update commands
        updateCommands();
            
        // populate the list in priority order
        for (int j = 1; j < 10; j++) {
            // Commands are collected by priority from 1 to 9, keeping insertion order within a
            // priority; a command with a priority outside that range would be left out of the menu
            // and dropped from the vector.
            for (int i = 0; i < commands.size(); i++) {
                if (((Command)commands.elementAt(i)).getPriority() == j) {
                    tempList.append(((Command)commands.elementAt(i)).getLabel(), null);
                    tempCommands.addElement(((Command)commands.elementAt(i)));
                }
            }
        }
        
        // Set commands and list
        commands = tempCommands;
        // Vector and list are replaced together, so row i of the new list is always element i of
        // commands.
        menuList = tempList;
        menuList.setCommandListener(this);
        display.setCurrent(menuList);
    }
    
    /**
     * Called before the canvas is shown again after the list's back command; empty here.
     */
    public void onBack() {}

    // Command actions
    public void commandAction(Command command, Displayable display) {
                        
        // Check for the menu command
        if (command == startCommand) {
            // Setting both flags makes runLoop pause first and then open the menu, instead of
            // opening it in the middle of a frame.
            pendingResume = true;
            pendingMenu = true;
                    
            // Check for list back command
        } else if (command == listBackCommand) {                       
            onBack();
                
            // Switch visiable canvas component
            Display midletDisplay = Display.getDisplay(midlet);
            // Showing the canvas triggers showNotify, which resumes the game if it is paused.
            midletDisplay.setCurrent(this);
                        
            // Check for a list item being selected
        } else if ((command == List.SELECT_COMMAND) && (display == menuList)) {
            // Maps the selected row to its command through the shared index and passes it on with
            // the canvas, not the list, as the source.
            listener.commandAction(((Command)commands.elementAt(menuList.getSelectedIndex())), this);    
        } 
    }
}
