public class PausableScreen extends BaseScreen
{
	public void hideNotify()
	{
		// Captured before super.hideNotify changes the state. A screen hidden mid-update shows its
		// menu.
		boolean updating = (running && !isPaused());
		super.hideNotify();
		if(updating)
		{
			showMenu();
		}
	}
}
