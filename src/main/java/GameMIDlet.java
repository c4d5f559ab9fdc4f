/*
 * Loads a string table and a help text picked by the device locale, builds the title and game
 * screens, then runs one loop thread that updates whichever screen is current (screenState 0 is
 * the title, 1 the game). Screen switches go through pendingAction (-1 none, 0 title, 1 game).
 * setNewGame queues it from the menu, or the loop queues it when a screen reports it is done, and
 * applyPendingAction takes it on the loop thread. pauseApp makes the loop pause its screen and
 * return, and startApp joins it before resuming. destroyApp sets exiting and joins, so the loop
 * releases both screens without calling notifyDestroyed.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	private Display display;
	private YoyoGameCanvas gameScreen;
	private TitleScreen titleScreen;
	private boolean firstStart = true;
	private int screenState = -1;
	private boolean quitRequested = false;
	private boolean finished = false;
	private boolean newGame;
	private Thread gameThread;
	
	/**
	 * Filled once by the constructor. The count is read as a signed byte, so the table holds at
	 * most 127 strings.
	 */
	private static String[] strings;
	
	public String getString(int id)
	{
		return strings[id];
	}
	
	public static String getGameText(int i)
	{
		// Game texts start at index 20 of the string table.
		return strings[20 + i];
	}
	
	public GameMIDlet()
	{
		String inputFileName = null;
		
		try
		{
			try
			{
				// set language
				inputFileName = System.getProperty("microedition.locale");
				// A null locale throws here and the empty catch leaves inputFileName null, which
				// selects "/en" below; "de-DE" becomes "de" and then "/de".
				if(inputFileName.length() > 2)
				{
					inputFileName = inputFileName.substring(0, 2);
				}
			}
			catch(Exception e)
			{
			}
			
			if (inputFileName != null)
			{
				inputFileName = "/"+inputFileName.toLowerCase();
			}
			else
			{
				inputFileName = "/en";
			}
		
			// A missing language resource falls back to "/en"; if that is missing too, the first
			// read throws and the outer catch ends the midlet.
			InputStream file = getClass().getResourceAsStream(inputFileName);
			if(file == null)
			{
				file = getClass().getResourceAsStream("/en");
			}
			DataInputStream dataIn = new DataInputStream(file);
			
			// Resource layout is one count byte followed by that many readUTF strings.
			strings = new String[dataIn.readByte()];
			
			for(int i=0; i < strings.length; i++)
			{
				strings[i] = dataIn.readUTF();
			}
			
			file.close();
			file = null;
			
			// The help text is one UTF string in a file named by the same prefix plus ".hlp", for
			// example "/de.hlp".
			file = getClass().getResourceAsStream(inputFileName + ".hlp");
			if(file == null)
			{
				file = getClass().getResourceAsStream("/en.hlp");
			}
			dataIn = new DataInputStream(file);

			String helpText = dataIn.readUTF();
			
			file.close();
			file = null;
			
			
			display = Display.getDisplay(this);
			
			titleScreen = new TitleScreen();
			titleScreen.setMidlet(this);
			titleScreen.setHelpText(helpText);
			titleScreen.init(null);
			titleScreen.setCommandListener(titleScreen);
			
			
			gameScreen = new YoyoGameCanvas();
			gameScreen.setMidlet(this);
			gameScreen.init(null);
			// The game screen's commands also go to the title screen's listener, so one
			// commandAction handles the menu for both screens.
			gameScreen.setCommandListener(titleScreen);
		
			SoundPlayer.loadSounds(this);
			
			titleScreen.setGameScreen(gameScreen);

			// Continue is offered only if the game screen already reports a game in play.
			BaseScreen.setContinueEnabled(gameScreen.isPlaying());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			notifyDestroyed();
		}
	}
	
	public void startApp()
	{
		try
		{
			// Waits for the loop that pauseApp stopped, so it has paused its screen and ended
			// before the screen is resumed below and a new loop starts.
			if(paused)
			{
				gameThread.join();
			}
			exiting = false;
			paused = false;
			
			finished = false;
			
			// First start shows the title; later starts resume the screen the loop was on when it
			// paused.
			if(firstStart)
			{
				titleScreen.reset();
				
				display.setCurrent(titleScreen);
				
				pendingAction = -1;
				screenState = 0;
			}
			else
			{
				if(screenState == 0)
				{
					titleScreen.resume();
				}
				else
				{
					gameScreen.resume();
				}
			}
			
			// Resuming starts a fresh loop, as the old one has ended.
			if(gameThread == null || !gameThread.isAlive())
			{
				gameThread = new Thread(this);
				gameThread.start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			notifyDestroyed();
		}
	}
	
	public void pauseApp()
	{
		// Only sets the flag; the loop sees it at its next check, pauses its screen and returns.
		paused = true;
	}
	
	public void destroyApp(boolean unconditional)
	{
		quitRequested = true;
		try
		{
			if(gameThread != null)
			{
				// Keeps the loop's exit path from calling notifyDestroyed while the platform is
				// already destroying the midlet; join waits for both screens to be released.
				exiting = true;
				gameThread.join();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Shares this lock with the take-and-clear in applyPendingAction. value picks reset (true) or
	 * resume (false) in showGame.
	 */
	public synchronized void setNewGame(boolean value)
	{
		newGame = value;
		pendingAction = 1;
	}
	
	/**
	 * Returns at once if the title is already shown. A finished game that is no longer playing is
	 * stopped; any other game is paused unless it already is. In every case Continue then follows
	 * isPlaying.
	 */
	private void showTitle()
	{
		if(screenState == 0)
		{
			return;
		}
		
		screenState = 0;
		if(gameScreen.isFinished() && !gameScreen.isPlaying())
		{
			gameScreen.stop();
			BaseScreen.setContinueEnabled(gameScreen.isPlaying());
		}
		else
		{
			if(gameScreen.isPaused())
			{
				BaseScreen.setContinueEnabled(gameScreen.isPlaying());
			}
			else
			{
				gameScreen.pause();
				BaseScreen.setContinueEnabled(gameScreen.isPlaying());
			}
		}
		
		titleScreen.reset();
		titleScreen.resetTimer();
		display.setCurrent(titleScreen);
	}
	
	private int pendingAction = -1;
	private boolean exiting = false;
	private boolean paused = false;
	
	private void applyPendingAction()
	{
		int action;
		// Taken and cleared before acting, so an action that setNewGame queues meanwhile is
		// kept for the next pass; unknown values are dropped.
		synchronized(this)
		{
			action = pendingAction;
			pendingAction = -1;
		}
		switch(action)
		{
		case 0: //show title
			showTitle();
			break;
		case 1: //show game
			showGame();
			break;
		}
	}
	
	public void requestQuit()
	{
		quitRequested = true;
	}
	
	/**
	 * A new game stops an unfinished game first, except on the very first start, then resets.
	 * Continue resets a finished game and resumes any other.
	 */
	private void showGame()
	{
		BaseScreen.setContinueEnabled(true);
		
		titleScreen.stop();
		
		screenState = 1;
		
		if(newGame)
		{
			if (!gameScreen.isFinished() && !firstStart)
			{
				gameScreen.stop();
			}
			
			gameScreen.repaint();
			gameScreen.reset();
			display.setCurrent(gameScreen);
		}
		else
		{
			if(gameScreen.isFinished())
			{
				gameScreen.reset();
			}
			else
			{
				gameScreen.resume();
			}
			display.setCurrent(gameScreen);
		}
		
		firstStart = false;
	}
	
	public void run()
	{
		// Cached so BaseScreen is told only when the playing state changes.
		boolean playing = gameScreen.isPlaying();
		
		while(!finished && !paused)
		{
			boolean screenDone = false;
			
			if(screenState == 0)
			{
				titleScreen.update();
				screenDone = titleScreen.hasChoice();
				
				if(screenDone)
				{
					// Only queues when nothing is pending, so an action set by a command this pass
					// wins.
					if (pendingAction == -1)
					{
						pendingAction = 1;
					}
				}
			}
			else if(screenState == 1)
			{
				gameScreen.update();
				screenDone = gameScreen.isFinished();
				
				if(screenDone)
				{
					if (pendingAction == -1)
					{
						pendingAction = 0;
					}
				}
			}
			
			if(screenDone || pendingAction != -1)
			{
				applyPendingAction();
			}
			else
			{
				// Pushes whether a game can be continued to BaseScreen only when it changes.
				if(playing != gameScreen.isPlaying())
				{
					playing = gameScreen.isPlaying();
					
					BaseScreen.setContinueEnabled(playing);
				}
			}
			
			if(quitRequested)
			{
				// Only the current screen is stopped before the loop ends.
				if(screenState == 0)
				{
					titleScreen.stop();
				}
				else
				{
					gameScreen.stop();
				}
				finished = true;
			}
		}
		
		if(finished)
		{
			gameScreen.release();
			titleScreen.release();
			
			// When destroyApp started the shutdown, the platform is already destroying the midlet,
			// so notifyDestroyed is skipped.
			if(!exiting)
			{
				notifyDestroyed();
			}
		}
		
		if(paused)
		{
			if(screenState == 0)
			{
				titleScreen.pause();
			}
			else
			{
				gameScreen.pause();
			}
		}
	}
}
