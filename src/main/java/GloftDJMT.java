import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDJMT extends MIDlet {
	static Game game = null;

	/**
	 * The game object is built and initialized once; later startApp calls after a pause only
	 * resume it.
	 */
	public final void startApp() {
		if (game == null) {
			game = new Game(this, Display.getDisplay(this));
			((GameScreen) game).start3();
		}
		((GameScreen) game).resumeGame();
	}

	public final void pauseApp() {
		game.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		if (game != null) {
			GameScreen.stop();
		}
	}
}
