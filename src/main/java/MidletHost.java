/*
 * Starts the game's one canvas and gives the rest of the program, the tests included, the display
 * and a quit call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It creates the one GameCanvas on the first start and shows it.
 */
public final class MidletHost extends MIDlet {
	public static Display display;

	private static MidletHost instance;

	private GameCanvas canvas;

	protected void startApp() {
		instance = this;
		display = Display.getDisplay(this);
		// A start after a pause keeps the canvas already made rather than building a second one.
		if (canvas == null) {
			canvas = new GameCanvas();
			display.setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Needs startApp to have run, since instance is set only there.
	 */
	public static void quit() {
		instance.notifyDestroyed();
	}
}
