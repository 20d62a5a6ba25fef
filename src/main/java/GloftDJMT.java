/*
 * MIDlet lifecycle: the first start builds the Game canvas and starts its loop, every start
 * resumes it, and pause pauses it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDJMT extends MIDlet {
	static Game canvas = null;

	public final void startApp() {
		if (canvas == null) {
			canvas = new Game(this, Display.getDisplay(this));
			canvas.startLoop();
		}
		canvas.resumeGame();
	}

	public final void pauseApp() {
		canvas.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			GameScreen.stop();
		}
	}
}
