/*
 * Plays the smoke strip once: each paint draws the next 46-pixel frame at the position plus the
 * given offset, then the effect finishes and paints nothing more.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The smoke left where a block is cleared: the frames of GameCanvas.smokeImage, a strip of equal
 * frames side by side, one frame a paint.
 */
public final class Effect {
	static final int FRAME_WIDTH = 46;

	public boolean finished;

	private int x;
	private int y;
	private int frame;

	public Effect(GameCanvas canvas, int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void paint(Graphics g, int dx, int dy) {
		if (finished) {
			return;
		}
		GameCanvas.drawImageRegion(g, GameCanvas.smokeImage, x + dx, y + dy, frame * FRAME_WIDTH, 0,
				FRAME_WIDTH, GameCanvas.smokeImage.getHeight());
		frame++;
		// Ends after the frame that reaches the strip's edge: a 230-pixel strip gives five frames,
		// and after the fifth paint 5 × 46 = 230 sets finished.
		if (frame * FRAME_WIDTH >= GameCanvas.smokeImage.getWidth()) {
			finished = true;
		}
	}
}
