/*
 * Runs the title screen: a splash image for the first 4000 ms, then the title image, with the menu
 * opened 5000 ms later or on any key. It handles the menu commands of both screens. New game and
 * Continue pass the choice to the midlet and set choiceMade, which the midlet's loop reads through
 * hasChoice. Help and About fill one shared Form and return to the screen that was showing. The
 * sound command flips settings[1] and saves it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen extends BaseScreen
{
	private boolean repaintAll = true;
	private Image titleImage;
	private Form infoForm;
	private PausableScreen gameScreen;
	private String helpText;
	private boolean firstFrame = true;
	private boolean choiceMade;
	private Displayable previousScreen;
	//1 = new game, 2 = continue
	private int choice;
	private int elapsed = 0;
	private Image splashImage;
	private int frameCount;

	public void setHelpText(String text)
	{
		helpText = text;
	}

	public void setGameScreen(PausableScreen gameScreen)
	{
		this.gameScreen = gameScreen;
	}
	
	/**
	 * choice 1 queues a new game, 2 a continue; choice is then cleared for the next menu visit.
	 */
	private void applyChoice()
	{
		//true if New game was chosen
  	super.midlet.setNewGame(choice == 1);
		
		choiceMade = true;
		choice = 0;
	}
	
	public void resetElapsed()
	{
		elapsed = 0;
	}
	
	public synchronized void commandAction(Command cmd, Displayable d)
	{
		super.commandAction(cmd, d);
        
		if(cmd == cmdQuit){
			super.midlet.requestQuit();
		}
		else 
		{
			if(d == infoForm && cmd == cmdReturn)
			{
				Display display = Display.getDisplay(super.midlet);
				// Returning to the title restarts the menu timer; the form is emptied so the next
				// Help or About starts blank.
				if (previousScreen == this)
					elapsed = 0;
				display.setCurrent(previousScreen);
				previousScreen = null;
				
				while(infoForm.size() > 0)
				{
					infoForm.delete(0);
				}
			}
			else if(cmd == cmdNewGame)
			{
				choice = 1;
				applyChoice();
			}
			else if(cmd == cmdContinue)
			{
				choice = 2;
				applyChoice();
			}
			else if(cmd == cmdHelp)
			{
				infoForm.setTitle(super.midlet.getString(1));
				infoForm.append(helpText);
				
				// May be the game screen, as its commands arrive here too.
				previousScreen = Display.getDisplay(super.midlet).getCurrent();
				Display.getDisplay(super.midlet).setCurrent(infoForm);
			}
			else if(cmd == cmdAbout)
			{
				infoForm.setTitle(super.midlet.getString(11));
				infoForm.append("Yoyo Fighter v1.0.7\n" + "Copyright 2003 Northwind Games\n" + "www.northwind.example");
				
				Display display = Display.getDisplay(super.midlet);
				previousScreen = display.getCurrent();
				display.setCurrent(infoForm);
			}
			else if(cmd == cmdSoundOn || cmd == cmdSoundOff)
			{
				// Toggles settings[1] between 0 and 1, swaps the sound command on both screens and
				// saves the setting.
				settings[1]++;
				settings[1] = (byte) (settings[1] % 2);
				
				super.syncCommands();
				gameScreen.syncCommands();
				
				SoundPlayer.setEnabled(settings[1] == 1);
				
				super.saveSettings();
			}
		}
	}
	
	/**
	 * A missing splash image is not an error; the title then shows at once.
	 */
	public void init(Object params) throws Exception
	{
		super.init(params);

		try
		{
			splashImage = Image.createImage("/splash.png");
		}
		catch(Exception e)
		{
			splashImage = null;
		}
		
		infoForm = new Form("");
		infoForm.addCommand(cmdReturn);
		infoForm.setCommandListener(this);
	}
	
	public void reset()
	{
		try
		{
			// Loaded on the first reset and kept; if loading fails titleImage stays null and
			// drawTitle draws nothing.
			if(titleImage == null)
			{
				titleImage = Image.createImage("/title.png");
			}
		}
		catch(Exception e)
		{
		}
		
		choice = 0;
		choiceMade = false;
		repaintAll = true;
		super.reset();
	}
	
	public void resetTimer()
	{
		elapsed = 0;
	}
	
	private int ticks;
	
	public void update(int delta, int totalElapsed)
	{
		try
		{
			// frameCount rises once ticks passes 20 ms. With delta 15, ticks goes to 15, then to
			// 30, which resets it and counts one frame.
			ticks+=delta;
			if (ticks>20){
				ticks=0;
				frameCount++;
			}
			elapsed += delta;
			
			// While the splash is up every tick asks for a full repaint. At 4000 ms the splash is
			// dropped and elapsed restarts, so the menu delay counts from the title.
			if(splashImage != null)
			{
				repaintAll = true;
				
				if (elapsed < 2000*2){
					return;
				}
				
				splashImage = null;
				elapsed=0;
				
			}
			// Shows the menu once, on the tick that takes elapsed to 5000 or past it. For example,
			// elapsed 4990 plus delta 20 fires at 5010; the next tick, at 5030, does not.
			if (elapsed >= 2500*2 && elapsed - delta < 2500*2)
				super.showMenu();

			if (firstFrame)
			{
				firstFrame = false;
				SoundPlayer.playTitleMusic();
			}
			
			switch (choice)
			{
			default:
				// Waits 10 ms each tick until a menu choice is made.
				Thread.sleep(10);
				break;
			case 1: //new game
			case 2: //continue game
				break;
			}
		}
		catch(Exception e1)
		{
		}
	}
	
	public void renderGame(Graphics g)
	{
		// Clears to black on a colour display and white otherwise, then draws the title, once for
		// each repaint request.
		if (repaintAll)
		{
			if(Display.getDisplay(midlet).isColor()){
				g.setColor(0,0,0);
			}else{
				g.setColor(255,255,255);
			}
			g.fillRect(0,0,getWidth(),getHeight());
		}
		if(repaintAll)
		{
			repaintAll = false;
			drawTitle(g);
		}
	}
	
	private void drawTitle(Graphics g)
	{
		if(titleImage == null)
				return;
		
		// Centres a 176 by 208 area; a 240 by 320 screen gives offsets 32 and 56.
		int xTrans = (getWidth() - 176) / 2;
		int yTrans = (getHeight() - 208) / 2;
			
			if(splashImage != null)
			{
				// Splash timeline: background only until 1000 ms, splash image from 1000 to 2999
				// ms, background again from 3000 ms until update drops the splash at 4000.
				if(elapsed >= 1500*2)
				{
					if (Display.getDisplay(midlet).isColor()) g.setColor(0,0,0);
					else g.setColor(255,255,255);
					g.fillRect(0,0,getWidth(),getHeight());
				}
				else if(elapsed >= 500*2)
				{
					int x = (176 - splashImage.getWidth()) / 2;
					int y = (208 - splashImage.getHeight()) / 2;
					
					g.drawImage(splashImage, xTrans+x, yTrans+y, Graphics.TOP | Graphics.LEFT);
				}
				
				return;
			}
			
			int x = (176 - titleImage.getWidth()) / 2 + xTrans;
			int y = (208 - titleImage.getHeight()) / 2 + yTrans;
			g.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public void handleKeyDown(int keyCode, int gameAction)
	{
		super.showMenu();
	}

	public void showNotify(){
		super.showNotify();
		repaintAll = true;
	}

	public void stop()
	{
		super.stop();
		SoundPlayer.stopMusic();
		
		// A large elapsed keeps the menu timer check from firing again, since elapsed minus delta
		// stays above 5000.
		elapsed = 100000;
		splashImage = null;
	}
	
	public boolean hasChoice()
	{
		return choiceMade;
	}
}
