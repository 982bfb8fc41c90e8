/*
 * Sets up the game when the MIDlet is built: it passes itself and its display to AppUtil, creates
 * the SharkGame canvas, shows and repaints it, and starts a thread on its own empty run method.
 * Pause and destroy go to the canvas, and a failure during setup is sent to AppUtil.reportError.
 */
package root;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppUtil;
import unnamed.SharkGame;

public class MyMidlet extends MIDlet
				implements CommandListener, Runnable {

	public SharkGame gameCanvas;

	
	public MyMidlet() {
		try {
			AppUtil.init(this, Display.getDisplay(this));

			gameCanvas = createCanvas();
			AppUtil.show(gameCanvas);
			gameCanvas.repaint();

			Thread t = new Thread(this);
			t.start();
		} catch (Exception e) {
			AppUtil.reportError(e, "MIDletGame.<init>");
		}
	}

	public void startApp() {	}

	public final void commandAction(final Command command, final Displayable displayable) {
	}

	public void pauseApp() {
		// gameCanvas stays null if setup threw before it was assigned, so this check stops pause
		// from throwing.
		if (gameCanvas != null) gameCanvas.pauseGame();
	}

	public void destroyApp(final boolean unconditional) {
		if (gameCanvas != null) gameCanvas.stopGame();
	}

	/*
	 * Redefine the creation of the main canvas here.
	 */
	public SharkGame createCanvas() throws Exception {
		return new SharkGame(this);
	}

	public final void run() {
	}
}
