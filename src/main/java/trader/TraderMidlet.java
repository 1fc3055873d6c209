/*
 * Wraps one TradeCanvas in the MIDlet lifecycle: the constructor builds it, runs the static
 * initGame, then init and start; startApp shows it, pauseApp pauses it, and destroyApp closes the
 * shared player before notifying destruction.
 */
package trader;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TraderMidlet extends MIDlet
{
	static TraderMidlet instance;
	private static TradeCanvas mainScreen;

	public TraderMidlet()
	{
		instance = this;
		mainScreen = new TradeCanvas();
		TradeCanvas.initGame();
		this.mainScreen.init();
		this.mainScreen.start();
	}

	protected final void startApp() throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent(this.mainScreen);
	}

	protected final void pauseApp()
	{
		this.mainScreen.pause();
	}

	protected final synchronized void destroyApp(boolean unconditional)
			throws MIDletStateChangeException
	{
		// The null check lets destroyApp finish when no player exists or it was already released.
		if (TradeCanvas.player != null)
		{
			TradeCanvas.player.close();
		}
		TradeCanvas.player = null;
		// Drops the last reference before collecting, so the closed object in TradeCanvas.player can be reclaimed
		// before the pause and notifyDestroyed.
		System.gc();
		try
		{
			Thread.sleep(100L);
		} catch (InterruptedException e)
		{
		}
		notifyDestroyed();
	}

}
