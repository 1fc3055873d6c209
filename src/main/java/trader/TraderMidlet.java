package trader;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TraderMidlet extends MIDlet
{
	static TraderMidlet instance;
	private static a mainScreen;

	public TraderMidlet()
	{
		instance = this;
		// The field is static, so each constructor call replaces the screen that startApp shows
		// and pauseApp notifies.
		mainScreen = new a();
		a.d();
		this.mainScreen.a();
		this.mainScreen.b();
	}

	protected final void startApp() throws MIDletStateChangeException
	{
		// Each start or resume shows the same screen object.
		Display.getDisplay(this).setCurrent(this.mainScreen);
	}

	protected final void pauseApp()
	{
		this.mainScreen.c();
	}

	protected final synchronized void destroyApp(boolean unconditional)
			throws MIDletStateChangeException
	{
		if (a.b != null)
		{
			a.b.close();
		}
		a.b = null;
		// Drops the last reference before collecting, so the closed object in a.b can be reclaimed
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
