/*
 * Holds a menu's selection, or a text screen's scroll position, for the game. handleKey moves one
 * or the other and hands a select key's choice to the static canvas, which must be set before any
 * such key comes. The selection is an index into items that wraps at both ends. In text mode
 * scrollY rises a pixel each update and jumps a line per key, and paint draws only the lines
 * inside the box of rows line heights below y.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A rows × cols menu that the keypad walks (main menu, difficulty, system menu), or in text mode
 * the lines of the help and about screens rolling up the screen.
 */
public final class Menu {
	/**
	 * Shared by every menu; a select key that arrives while it is null makes handleKey throw.
	 */
	public static GameCanvas canvas;

	/**
	 * In text mode the keys move the text and items is never read.
	 */
	public boolean textMode;
	public int scrollY;
	public boolean highlightSelection = true;
	public boolean showScrollBar = true;

	private Image[] items;
	private String[] lines;
	private int x;
	private int y;
	private int rows;
	private int cols;
	private int width;
	/**
	 * Index into items, row by row, so one row down is cols items further on.
	 */
	private int selected;

	public Menu(Image[] items, int x, int y, int rows, int cols) {
		this(items, null, x, y, rows, cols, GameCanvas.screenWidth);
	}

	public Menu(Image[] items, String[] lines, int x, int y, int rows, int cols, int width) {
		this.items = items;
		this.lines = lines;
		this.x = x;
		this.y = y;
		this.rows = rows;
		this.cols = cols;
		this.width = width;
	}

	/**
	 * Up and down move the selection by a row, left and right by one item, wrapping round within
	 * the items; in text mode up and down move the text by one line. A select key runs the
	 * selected entry through the canvas.
	 */
	public void handleKey(int key) {
		if (GameCanvas.isSelectKey(key)) {
			canvas.handleMenuAction(this, getSelected());
			return;
		}
		int rowStep = 0;
		int itemStep = 0;
		// Codes 1 to 4 and the keypad's 2, 8, 4 and 6 both count; any other key is ignored.
		switch (key) {
		case 1:
		case Canvas.KEY_NUM2:
			rowStep = -1;
			break;
		case 2:
		case Canvas.KEY_NUM8:
			rowStep = 1;
			break;
		case 3:
		case Canvas.KEY_NUM4:
			itemStep = -1;
			break;
		case 4:
		case Canvas.KEY_NUM6:
			itemStep = 1;
			break;
		default:
			return;
		}
		if (textMode) {
			// Up takes a line off scrollY; update only wraps it at the bottom end.
			scrollY += rowStep * GameCanvas.smallFont.getHeight();
		} else {
			int count = items.length;
			// Adding count before the second modulo undoes Java's negative remainders: with 6
			// items in 3 columns, up from item 1 gives 1 − 3 = −2, −2 % 6 = −2, and (−2 + 6) % 6 =
			// 4, the item in the same column of the last row.
			selected = ((selected + rowStep * cols + itemStep) % count + count) % count;
		}
	}

	public int getSelected() {
		return selected;
	}

	public void resetSelection() {
		selected = 0;
	}

	/**
	 * GameCanvas draws the menus' entries itself from its image strips, so there is nothing to
	 * place here.
	 */
	public void initLayout() {
	}

	/**
	 * Rolls the text up a pixel a frame, and starts again from the top once the last line has
	 * passed.
	 */
	public void update() {
		// update and paint both need lines, so they suit only text-mode menus.
		scrollY++;
		// With 12 lines of 15 pixels, scrollY climbs to 181 and goes back to 0, so the first line
		// comes in again at the top.
		if (scrollY > lines.length * GameCanvas.smallFont.getHeight()) {
			scrollY = 0;
		}
	}

	/**
	 * Only the help and about text is painted here: the game paints the other menus itself.
	 */
	public void paint(Graphics g) {
		int lineHeight = GameCanvas.smallFont.getHeight();
		g.setColor(0xffffff);
		g.setFont(GameCanvas.smallFont);
		for (int i = 0; i < lines.length; i++) {
			int lineY = i * lineHeight - scrollY;
			// A line is drawn only when its top lies within the rows × lineHeight pixels below y;
			// lines scrolled above or below are skipped whole.
			if (lineY >= 0 && lineY < rows * lineHeight) {
				g.drawString(lines[i], x + width / 2, y + lineY, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (showScrollBar) {
			// The bar moves down with scrollY: with rows 8, 12 lines and scrollY 60 it sits 8 × 60
			// / 12 = 40 pixels down. Multiplying first keeps integer division from rounding it to
			// zero.
			g.fillRect(x + width - 3, y + rows * scrollY / lines.length, 3, lineHeight);
		}
	}
}
