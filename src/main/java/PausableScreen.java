public class PausableScreen extends BaseScreen
{
	public void hideNotify()
	{
		// Captured before super.hideNotify changes the state. A screen hidden mid-update gets one
		// advance.
		boolean updating = (running && !isPaused());
		super.hideNotify();
		if(updating)
		{
			advance();
		}
	}
}
