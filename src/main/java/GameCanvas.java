/*
 * Runs a block-swapping puzzle game on a canvas. A background thread advances the current mode
 * every frame and asks for a repaint, while key presses and soft-key commands switch between
 * screens. The byte `state` chooses both what run() updates and what paint() draws. Screen changes
 * load images, set the soft-key labels and then assign `state`, and showLoading/hideLoading wrap
 * slow changes in a loading screen that ignores keys. During play, rows rise from the bottom,
 * blocks fall into gaps, and runs of three or more equal blocks are cleared and scored; a block in
 * the top row ends the game at the high-score table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * run() is the game thread's body, and commandAction receives both the canvas's own soft-key
 * commands and the buttons of the level-up and send-failure forms.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Selected by main-menu item minus 3 (items 3 and 4), or index 0 from the system menu. Each
	 * text is split by wrapText, and every leading newline becomes an empty line, which pushes the
	 * text down on the help screen.
	 */
	public static final String[] helpTexts = {
			"\n\n\n\n\n\n\n- 按键说明 -\n上方向键(2键)：向上移动光标\n"
					+ "左方向键(4键)：向左移动光标\n" + "右方向键(6键)：向右移动光标\n"
					+ "下方向键(8键)：向下移动光标\n" + "确认键(5键)：转换方块位置\n"
					+ "右软键：返回、打开游戏菜单\n" + "左软键：确认，暂停游戏\n\n\n\n",
			"\n\n\n\n\n- 发行 -\n" + "示例发行商\n" + " - 客服热线 -\n"
					+ "000-00000000\n" + "- 客服邮箱 -\n" + "service@publisher.example\n\n" };

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	private Thread gameThread;

	/**
	 * Minimum milliseconds per game-loop frame; run() spins until this much time has passed since
	 * the frame started.
	 */
	public static int frameDelay;

	/**
	 * Fixed by the constructor to 128 by 149 rather than read from the canvas; the layouts and
	 * clip rectangles use these values.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Mode code read by run(), paint() and keyPressed(): 100 logo, 101 main menu, 16 difficulty,
	 * 13 loading, 11 playing, 18 system menu, 19 level-up, 20 saving, 21 scores, 22 paused, 23
	 * choosing a row to clear, 103 help. A value of -1 ends the loop.
	 */
	public static byte state;

	/**
	 * Holds 101 or 18 when the score or help screen was opened from the main or system menu, so
	 * the back key returns there; it is reset to -1 on return.
	 */
	public byte lastState;

	public static Random random = new Random();

	public static byte[] settingsData = new byte[2];

	public Menu systemMenu, difficultyMenu, helpMenu, mainMenu;
	/**
	 * Pointer wobble in pixels. On even frames paint post-increments it and resets it once the old
	 * value exceeds 3, so it cycles through 0 to 4.
	 */
	public int blinkOffset;
	/**
	 * Pixels, 0 to 17, that the board has risen inside the current cell. Every cell, cursor and
	 * effect subtracts it from its screen y.
	 */
	public int scrollOffset;

	/**
	 * Frames per scroll pixel at the start of a game: 11, 9 or 7 by difficulty. (baseDropInterval
	 * - 7) / 2 turns these into 2, 1 or 0, which picks the background and safety images and the
	 * unlockedLevels slot.
	 */
	public int baseDropInterval = 11;
	/**
	 * Current frames per scroll pixel. run() uses it as a modulus, so startNewGame sets it from
	 * baseDropInterval and levelUp keeps it at 1 or more.
	 */
	public int dropInterval = 0;

	public int difficultyIndex;

	public int level = 1;

	public static int gridColumns = 6;
	public static int gridRows = 8;

	public int clearedBlocks;

	/**
	 * Counted up once per loop pass and reset by some screens; it drives the blinking and the
	 * every-5-frames match check.
	 */
	public static int frameCount = 0;
	/**
	 * Indexed grid[row][column] with row 0 at the top. -1 is empty; any other value is the block
	 * kind, which picks an 18-pixel-wide frame from blockImage.
	 */
	public int[][] grid = new int[gridRows][gridColumns];
	/**
	 * Pixel position of the left cell of the two-cell cursor. gridIndex maps 19,16 to column 1,
	 * row 0.
	 */
	public int cursorX = 19;
	public int cursorY = 16;

	public static Image logoImage;
	public static Image mainBackground;
	public static Image pointerImage;
	public static Image blockImage;
	public static Image gameBackground;
	public static Image gameForeground;
	public static Image cursorImage;
	public static Image mainText;
	public static Image smokeImage;
	public static Image numberImage;
	public static Image difficultyImage;
	public static Image difficultyNumberImage;
	public static Image levelUpImage;
	public static Image helpImage;

	/**
	 * Counts repaints in state 19; the level-up banner shows for the first 9 of them.
	 */
	public int levelUpTimer;

	/**
	 * Set by dropBlocks. While it is true, run() skips the match scan, so matches are only looked
	 * for once every block has landed.
	 */
	public boolean blocksFalling = false;

	/**
	 * Smoke effects added by spawnEffect, drawn by paint under a lock on the vector and removed by
	 * run() once finished.
	 */
	public static Vector blockEffects = new Vector();

	public Effect effect;

	public int score;

	public boolean topRowFilled = false;
	public static Image difficultyBackground;
	public static Image difficultyText;
	public static Image headImage0;
	public static Image headImage1;
	public static Image systemBackground;
	public static Image systemText;
	public static Image systemPointer;
	public static Image scoreBackground;
	public static Image scoreNumberImage;
	public static Image scoreText;
	public static Image loadingImage;
	public static Image pauseImage;
	public static Image safetyTypeImage;
	public static Image safetyRectImage;

	/**
	 * Number of entries queued in pendingClears by the current scan; run() sets it back to 0 after
	 * clearing them.
	 */
	public int pendingClearCount;

	/**
	 * Tells startNewGame to keep the grid, interval and counters read by loadGame instead of
	 * building a fresh board.
	 */
	public boolean loadedFromSave = false;

	/**
	 * While true, keyPressed returns at once. showLoading sets it and hideLoading clears it.
	 */
	public static boolean inputLocked;

	/**
	 * Number of repaints during which the saving message stays up in state 20.
	 */
	public int saveTimer;

	public int screenYOffset = 0;

	/**
	 * Kept in descending order; index i of highScores pairs with index i of highScoreNames.
	 */
	public static int[] highScores = { 5000, 4000, 3000, 2000, 1000 };

	public static String[] highScoreNames = { "AAA", "AAA", "AAA", "AAA", "AAA" };

	/**
	 * Letters being entered for a new high score. Each one picks a 15-pixel column in scoreText,
	 * counted from 'A'.
	 */
	public static char[] nameChars = { 'A', 'A', 'A' };

	public int nameCursor;

	/**
	 * Table position of the new score, or -1 when the score does not place.
	 */
	public int newScoreRank;

	public boolean enteringName = false;

	/**
	 * Row highlighted in state 23, kept between 0 and gridRows - 2.
	 */
	public int safetyRow;

	/**
	 * Six starting boards of 8 rows by 6 columns. The top two or three rows are empty and one
	 * column is empty in every row, and the filled cells hold kinds 1 to 4; startNewGame copies
	 * one at random.
	 */
	public static final int[][][] levelLayouts = {
			{ { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
					{ 2, 1, 1, -1, 3, 2 },
					{ 3, 2, 2, -1, 4, 1 }, { 1, 2, 3, -1, 4, 4 },
					{ 4, 3, 2, -1, 2, 1 }, { 4, 2, 3, -1, 3, 4 },
					{ 3, 1, 3, -1, 3, 2 } },
			{ { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1 },
					{ 3, 2, 2, -1, 4, 1 }, { 1, 2, 3, -1, 4, 4 },
					{ 4, 3, 2, -1, 2, 1 }, { 4, 2, 3, -1, 3, 4 },
					{ 3, 1, 3, -1, 3, 2 } },
			{ { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
					{ 2, 1, -1, 1, 3, 2 },
					{ 3, 2, -1, 2, 4, 1 }, { 1, 2, -1, 3, 4, 4 },
					{ 4, 3, -1, 4, 2, 1 }, { 4, 2, -1, 2, 3, 4 },
					{ 3, 1, -1, 3, 3, 2 } },
			{ { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
					{ 2, -1, 1, 1, 3, 2 },
					{ 3, -1, 2, 2, 4, 1 }, { 1, -1, 3, 3, 4, 4 },
					{ 4, -1, 2, 4, 2, 1 }, { 4, -1, 3, 2, 3, 4 },
					{ 3, -1, 3, 1, 3, 2 } },
			{ { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1 },
					{ 3, -1, 2, 2, 4, 1 }, { 1, -1, 3, 3, 4, 4 },
					{ 4, -1, 2, 4, 2, 1 }, { 4, -1, 3, 2, 3, 4 },
					{ 3, -1, 3, 1, 3, 2 } },
			{ { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1 },
					{ 3, 2, -1, 2, 4, 1 }, { 1, 2, -1, 3, 4, 4 },
					{ 4, 3, -1, 4, 2, 1 }, { 4, 2, -1, 2, 3, 4 },
					{ 3, 1, -1, 3, 3, 2 } }, };

	/**
	 * Frame numbers for the left and right heads on the difficulty screen; each frame is 39 pixels
	 * wide in headImage0.
	 */
	public int[] headIndexes = new int[2];

	public boolean cursorHidden;
	public static Command leftCommand;
	public static Command rightCommand;
	public Command cancelCommand;
	public Command confirmCommand;
	public Form levelUpForm;
	/**
	 * One byte per difficulty slot (see baseDropInterval) holding the highest level already
	 * unlocked by message; showLevelUpForm compares the current level against it.
	 */
	public static byte[] unlockedLevels = new byte[3];
	public Form sendFailForm;

	public GameCanvas() {
		// Set before the thread starts, because paint and the layout maths read these values.
		screenWidth = 128;
		screenHeight = 149;

		try {
			// On the first run the store is empty, so both defaults of 1 are written as record 1;
			// later runs read that record back. Any storage error is ignored and the defaults stay
			// in place.
			RecordStore settingsStore = RecordStore.openRecordStore("ST", true);
			if (settingsStore.getNumRecords() > 0) {
				settingsData = settingsStore.getRecord(1);
			} else {

				settingsData[1] = 1;
				settingsData[0] = 1;

				settingsStore.addRecord(settingsData, 0, settingsData.length);
			}

			settingsStore.closeRecordStore();
		} catch (Exception ex) {
		}

		try {
			// Same read-or-create pattern for the unlock bytes, which saveUnlockedLevel later
			// overwrites.
			RecordStore unlockStore = RecordStore.openRecordStore("BlockSoul_E108_DB",
					true);

			if (unlockStore.getNumRecords() > 0) {
				unlockedLevels = unlockStore.getRecord(1);
			} else {
				unlockedLevels[0] = 0;
				unlockStore.addRecord(unlockedLevels, 0,
						unlockedLevels.length);
			}

			unlockStore.closeRecordStore();
		} catch (Exception ex) {
		}

		logoImage = loadImage("/Image/logo/logo.png");

		// Set before any Menu is built in the later screens.
		Menu.canvas = this;

		// Starts on the logo screen at 75 ms per frame, which is about 13 frames a second.
		state = 100;
		frameDelay = 75;

		// Started last, so every field that run() and paint() read is already set.
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	/**
	 * Writes the five scores as ints and then the five names as UTF strings, the exact order
	 * loadHighScores reads. The store keeps one record: record 1 is replaced if present, otherwise
	 * added. Errors are swallowed.
	 */
	private static void saveHighScores() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(out);
		try {
			RecordStore scoreRS = RecordStore.openRecordStore("RLS", true);

			for (int i = 0; i < highScores.length; ++i) {
				dout.writeInt(highScores[i]);
			}

			for (int i = 0; i < highScoreNames.length; ++i) {
				dout.writeUTF(highScoreNames[i]);
			}

			if (scoreRS.getNumRecords() > 0) {
				scoreRS.setRecord(1, out.toByteArray(), 0, out.toByteArray().length);
			} else {
				scoreRS.addRecord(out.toByteArray(), 0, out.toByteArray().length);
			}

			scoreRS.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * On a fresh store, getRecord(1) throws, the catch ignores it, and the built-in table stays in
	 * memory.
	 */
	private static void loadHighScores() {
		try {
			RecordStore scoreRS = RecordStore.openRecordStore("RLS", true);
			byte[] result = scoreRS.getRecord(1);
			ByteArrayInputStream arStrm = new ByteArrayInputStream(result);
			DataInputStream dis = new DataInputStream(arStrm);
			for (int i = 0; i < highScores.length; ++i) {
				highScores[i] = dis.readInt();
			}

			for (int i = 0; i < highScoreNames.length; ++i) {
				highScoreNames[i] = dis.readUTF();
			}
			scoreRS.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private void showMainMenu() {
		// Shows the loading screen first; it is drawn at once, before the images below are loaded
		// on this thread.
		showLoading();

		logoImage = null;
		System.gc();

		frameCount = 0;
		mainBackground = loadImage("/Image/main/mainbg.png");
		if (pointerImage == null) {
			pointerImage = loadImage("/Image/main/point.png");
		}

		mainText = loadImage("/Image/main/text.png");

		// Items 0 to 5 are handled in keyPressed under state 101: new game, continue, scores, two
		// help texts and quit.
		this.mainMenu = new Menu(new Image[6], 4, 4, 1, 6);
		this.mainMenu.initLayout();
		this.mainMenu.resetSelection();
		setSoftKeyLabels("确认", " ");
		hideLoading();
		// Assigned after the images are loaded, so paint never draws the menu with missing images.
		state = 101;
	}

	private void showDifficultyMenu() {
		mainBackground = null;
		mainText = null;
		mainMenu = null;
		System.gc();

		// Resets the counters for a new game. loadedFromSave false makes startNewGame build a
		// fresh board.
		this.score = 0;
		this.clearedBlocks = 0;
		this.pendingClearCount = 0;
		this.level = 1;
		loadedFromSave = false;
		difficultyBackground = loadImage("/Image/main/dBg.png");
		difficultyText = loadImage("/Image/main/dText.png");
		headImage0 = loadImage("/Image/main/head0.png");
		headImage1 = loadImage("/Image/main/head1.png");
		this.difficultyMenu = new Menu(new Image[3], 0, 0, 1, 3);
		this.difficultyMenu.resetSelection();
		// Matches the default selection. In state 16, keyPressed sets baseDropInterval from the
		// selection on every key, including the confirming one, before startNewGame runs.
		difficultyIndex = 0;
		headIndexes[0] = 1;
		headIndexes[1] = 2;

		setSoftKeyLabels("确认", "返回");
		hideLoading();
		state = 16;
	}

	/**
	 * Reloads the stored table before comparing, so any in-memory shuffle left by a cancelled
	 * entry is discarded, and stores it back, so that the first table is there to reload too. A
	 * score must be strictly greater than an entry to take its rank.
	 */
	private void showScoreScreen() {
		showLoading();
		releaseGameImages();

		this.topRowFilled = false;
		scoreBackground = loadImage("/Image/score/scorebg.png");
		scoreText = loadImage("/Image/score/scoreText2.png");
		scoreNumberImage = loadImage("/Image/score/scoreNum.png");
		this.newScoreRank = -1;
		loadHighScores();
		saveHighScores();
		for (int rank = 0; rank < highScores.length; ++rank) {
			int score = highScores[rank];
			if (this.score > score) {
				this.enteringName = true;
				this.newScoreRank = rank;
				break;
			}
		}

		if (this.enteringName) {
			this.nameCursor = 0;
			int nameIndex = 0;
			// Shifts the entries below newScoreRank down one place, dropping the last one.
			// Example: placing 4500 at rank 1 in 5000,4000,3000,2000,1000 swaps from the bottom up
			// and ends with 5000,1000,4000,3000,2000; the line below then writes 4500 at rank 1.
			for (int rank = highScores.length - 1; rank > this.newScoreRank; --rank) {
				int score = highScores[rank];
				highScores[rank] = highScores[rank - 1];
				highScores[rank - 1] = score;
				String name = highScoreNames[rank];
				highScoreNames[rank] = highScoreNames[rank - 1];
				highScoreNames[rank - 1] = name;
			}

			// The name at this rank is only filled in when the entry is confirmed; until then
			// drawScoreList draws nameChars at this row.
			highScores[this.newScoreRank] = this.score;
		}

		hideLoading();
		state = 21;
		setSoftKeyLabels("确定", "返回");
	}

	public final void run() {
		// One pass is one frame: update the current mode, request a repaint (paint runs later on
		// the UI thread), then yield until frameDelay has passed since the frame began.
		while (state != -1) {
			long currentTime = System.currentTimeMillis();

			this.frameCount++;
			switch (state) {
			case 11:

				// Any block in row 0 ends the game; the flag stays set until showScoreScreen
				// clears it.
				if (!this.topRowFilled) {
					for (int x = 0; x < grid[0].length; x++) {
						if (grid[0][x] != -1) {
							this.topRowFilled = true;
						}
					}
				}
				if (this.topRowFilled) {
					showScoreScreen();
				} else {

					// One pixel of rise every dropInterval frames. After 18 pixels the rows shift
					// up one cell and the cursor follows them. With interval 11 at 75 ms a frame,
					// that is 11 × 18 = 198 frames, about 14.9 seconds, per row.
					if (this.frameCount % this.dropInterval == 0) { // 自动向上滚动
						this.scrollOffset++;
						if (this.scrollOffset >= BLOCK_SIZE) { // 一格子高18像素
							this.scrollOffset = 0;
							addRow();

							moveCursor(1);
						}
					}
					// Runs every frame, so a floating block falls one row per frame.
					dropBlocks(); // 块向下移动

					if ((this.frameCount % 5 == 0) && (!this.blocksFalling)) { // 检查格子并消除
						// Every non-empty cell starts its own run check. The last row is left out
						// of the scan, but vertical runs that start higher up still reach into it.
						for (int y = 0; y < grid.length - 1; y++) {
							for (int x = 0; x < grid[y].length; x++) {
								if (grid[y][x] != -1) {
									markMatches(x, y);
								}
							}
						}
						if (this.pendingClearCount > 0) {
							// All queued runs are cleared before scoring, so the whole scan scores
							// as one total through addScore.
							for (int i = 0; i < this.pendingClearCount; ++i) {
								clearMatch(this.pendingClears[i]);
							}
							this.pendingClearCount = 0;
							addScore(this.clearedBlocks);
						}
					}

					// Example: level 1 becomes 2 once the score passes 6000, and level 2 becomes 3
					// once it passes 12000; the level stops rising at 9.
					if ((this.score > this.level * 6000) && (this.level < 9)) { // 升级
						levelUp();
					}

					for (int i = 0; i < blockEffects.size(); ++i) { // 烟雾
						this.effect = ((Effect) blockEffects.elementAt(i));
						if (this.effect.finished) {
							blockEffects.removeElementAt(i);
						}
					}
				}
				break;
			case 100:
				// About 50 × 75 ms, or 3.75 seconds, of logo; paint switches logo frames at frame
				// 25.
				if (this.frameCount > 50) {
					showMainMenu();
				}
				break;
			case 103:
				this.helpMenu.update();
				break;
			default:
				break;
			}

			if (state != -1) {
				repaint();
			}

			while (System.currentTimeMillis() - currentTime < frameDelay) {
				Thread.yield();
			}
		}
	}

	/**
	 * The step is (baseDropInterval - 5) / 2: 3, 2 or 1 for the three difficulties. On each level
	 * divisible by the step, the interval drops by the step. With base 11, levels 3, 6 and 9 give
	 * 8, 5 and 2. With base 7, each level lowers it by 1 until the clamp holds it at 1.
	 */
	private void levelUp() {
		this.levelUpTimer = 0;
		this.level += 1;
		if ((this.level % ((this.baseDropInterval - 5) / 2) == 0)) {
			this.dropInterval -= (this.baseDropInterval - 5) / 2;
		}
		if (this.dropInterval < 1) {
			this.dropInterval = 1;
		}
		this.levelUpImage = loadImage("/Image/bar/levelUp.png");
		// run() does nothing in state 19, so play stops while paint shows the banner; paint then
		// calls showLevelUpForm and returns to state 11.
		state = 19;
	}

	private void dropBlocks() {
		this.blocksFalling = true;

		// Scans from the bottom up and moves each block with an empty cell below it down one row.
		// A block that was just moved is not looked at again in this pass, so each block falls one
		// row per call.
		for (int y = this.grid.length - 1; y >= 1; y--) {
			for (int x = this.grid[y].length - 1; x >= 0; x--) {
				if ((this.grid[y][x] == -1) && (this.grid[y - 1][x] != -1)) {
					this.grid[y][x] = this.grid[(y - 1)][x];
					this.grid[(y - 1)][x] = -1;
				}
			}
		}

		// Reports whether any block still has an empty cell directly below it. The early return
		// leaves blocksFalling true; only a full scan without such a cell leaves it false.
		for (int y = 0; y < grid.length - 1; y++) {
			for (int x = 0; x < grid[y].length; x++) {
				if ((this.grid[y][x] != -1) && (this.grid[(y + 1)][x] == -1)) {
					this.blocksFalling = true;
					return;
				}
				this.blocksFalling = false;
			}
		}
	}

	/**
	 * One queued run per entry: x, y, hCount, vCount, with at most nine entries.
	 */
	public int[][] pendingClears = new int[9][4];

	private void markMatches(int x, int y) {
		boolean check = true;
		boolean horizontalDone = false;
		boolean verticalDone = false;
		int hCount = 0;
		int vCount = 0;
		int value = grid[y][x];
		// Both counts grow in the same loop. Each stops at the first cell that differs or at the
		// grid edge, and once stopped it stays stopped, because its index no longer changes. Both
		// counts include the starting cell.
		while (check) {
			if ((x + hCount <= gridColumns - 1) && (grid[y][x + hCount] == value)) {
				hCount++;
			} else {
				horizontalDone = true;
			}
			if ((y + vCount <= gridRows - 1) && (grid[(y + vCount)][x] == value)) {
				vCount++;
			} else {
				verticalDone = true;
			}
			if ((horizontalDone) && (verticalDone)) {
				check = false;
			}
		}
		// Three or more in either direction queues the start cell. In a row 1,1,1,1 starting at
		// column 0, column 0 gives hCount 4 and column 1 gives hCount 3, so both are queued and
		// clearMatch skips the cells that are already empty.
		if ((hCount > 2) || (vCount > 2)) {
			this.pendingClears[this.pendingClearCount][0] = x;
			this.pendingClears[this.pendingClearCount][1] = y;
			this.pendingClears[this.pendingClearCount][2] = hCount;
			this.pendingClears[this.pendingClearCount][3] = vCount;
			this.pendingClearCount += 1;
		}
	}

	/**
	 * Empties the run of the queued entry, rightward when hCount is over 2 and downward when
	 * vCount is, and spawns smoke at each cell's screen position. A cell that an earlier entry of
	 * the same scan emptied is not counted again.
	 */
	private void clearMatch(int[] match) {
		int x = match[0];
		int y = match[1];
		int hCount = match[2];
		int vCount = match[3];
		// The loops cover a rectangle, but the condition limits clearing to row v 0 (the
		// horizontal run) and column h 0 (the vertical run), so an L shape clears its corner once.
		for (int v = 0; v < vCount; v++) {
			for (int h = 0; h < hCount; h++) {
				if (((v == 0 && hCount > 2) || (h == 0 && vCount > 2))
						&& this.grid[(y + v)][(x + h)] != -1) {
					// Matches the cell position used by paint. For column 2, row 3 with
					// scrollOffset 5, the smoke goes at x 37, y 16 + 54 - 5 = 65.
					spawnEffect((x + h) * BLOCK_SIZE + 1, (y + v) * BLOCK_SIZE + 16 - this.scrollOffset);
					this.grid[(y + v)][(x + h)] = -1;
					this.clearedBlocks += 1;
				}
			}
		}
	}

	/**
	 * Starts choosing a row to clear at row 5 with the cursor hidden. run() does nothing in state
	 * 23, so rising and falling stop while choosing.
	 */
	private void showSafetyRect() {
		safetyRectImage = loadImage("/Image/bar/safetyRect.png");
		cursorHidden = true;
		this.safetyRow = 5;
		this.frameCount = 0;
		state = 23;
	}

	/**
	 * Empties the row with smoke but leaves clearedBlocks unchanged, so a row cleared this way
	 * scores nothing.
	 */
	private void clearRow(int row) {
		for (int x = 0; x < grid[row].length; x++) {
			if (grid[row][x] != -1) {
				spawnEffect(x * BLOCK_SIZE + 1, row * BLOCK_SIZE + 16 - scrollOffset);
				grid[row][x] = -1;
			}
		}
	}

	private void useSafety() {
		safetyCount--;
		safetyRectImage = null;
		cursorHidden = false;
		state = 11;
	}

	/**
	 * The cursor position is in pixels, 18 per cell, with cells starting at x 1 and y 16. The
	 * vertical range is 16 to 106 and the horizontal range 1 to 73, so the two-cell cursor stays
	 * inside the six columns.
	 */
	private void moveCursor(int direction) {
		// Directions are 1 up, 2 down, 3 left and 4 right, the mapping keyPressed uses. run() also
		// moves up by one cell after each new row.
		switch (direction) {
		case 1:
			this.cursorY -= BLOCK_SIZE;
			if (this.cursorY <= 16) {
				this.cursorY = 16;
				return;
			}
			break;
		case 2:
			this.cursorY += BLOCK_SIZE;
			if (this.cursorY >= 16 + BLOCK_SIZE * (this.gridRows - 3)) {
				this.cursorY = (16 + BLOCK_SIZE * (this.gridRows - 3));
				return;
			}
			break;
		case 3:
			this.cursorX -= BLOCK_SIZE;
			if (this.cursorX <= 1) {
				this.cursorX = 1;
				return;
			}
			break;
		case 4:

			this.cursorX += BLOCK_SIZE;
			if (this.cursorX >= (this.gridColumns - 2) * BLOCK_SIZE + 1) {
				this.cursorX = ((this.gridColumns - 2) * BLOCK_SIZE + 1);
			}
		}
	}

	/**
	 * The new effect joins the vector that paint draws and run() prunes.
	 */
	private Effect spawnEffect(int x, int y) {
		Effect newEffect = new Effect(this, x, y);
		blockEffects.addElement(newEffect);
		return newEffect;
	}

	/**
	 * Adds the width of each character; an empty string gives 0.
	 */
	public static int stringWidth(String text, Font font) {
		int x = 0;
		for (int i = 0; i < text.length(); i++) {
			x += font.charWidth(text.charAt(i));
		}
		return x;
	}

	public static void drawImage(Graphics g, Image img,

	int x, int y)

	{

		// A missing image is skipped here, whereas Graphics.drawImage throws on null.
		if (img != null) {

			g.drawImage(img, x, y,

			Graphics.TOP | Graphics.LEFT);

		}

	}

	private void drawScoreList(Graphics g, int editRank, int editCharIndex, int color) {
		g.setFont(smallFont);
		g.drawImage(scoreBackground, 0, screenYOffset, Graphics.LEFT | Graphics.TOP);

		g.setColor(color);

		int chStrY = 40;
		// With a 128-pixel screen and three letters: names start at x 32 - 30 = 2, rows start at y
		// 40 and are (149 - 40) / 5 = 21 apart, and scores start at x 96 - 27 = 69.
		int chStrX = screenWidth / 4 - 5 * 2
				* nameChars.length;

		int chStrDY = (screenHeight - chStrY) / highScoreNames.length;

		int numStrX = screenWidth / 4 * 3
				- 9 * 3;

		for (int i = 0; i < highScoreNames.length; ++i) {
			// Letters are drawn as 15-by-12 cuts from scoreText, 14 pixels apart. On the row being
			// edited, the selected letter is hidden when frameCount % 6 is 0, 1 or 2, which makes
			// it blink.
			if (i == editRank) {
				for (int j = 0; j < highScoreNames[i].length(); ++j) {
					// 正在编辑的字母闪烁
					if ((j != editCharIndex) || (this.frameCount % 6 > 2)) {
						drawImageRegion(g, scoreText,

						chStrX + 7 * j * 2, chStrY + chStrDY * i,

						(nameChars[j] - 'A') * 15,

						0, 15, 12);
					}
				}

			} else {
				for (int j = 0; j < highScoreNames[i].length(); ++j) {
					drawImageRegion(g, scoreText,

					chStrX + 7 * j * 2, chStrY + chStrDY * i,

					(highScoreNames[i].charAt(j) - 'A') * 15,

					0, 15, 12);
				}

			}

			drawNumber(g, scoreNumberImage,

			highScores[i] + "", numStrX, chStrDY * i + chStrY, 9, 0);
		}
	}

	private static void drawOutlinedString(Graphics g, String s, int x, int y,
			int outlineColor, int stringColor) {
		// Draws the text four times, offset one pixel in each direction, in the outline colour,
		// and then once on top in the main colour.
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);

		g.setColor(stringColor);
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public static String[] wrapText(String stringToFormat,

	int widthOfTextArea) {
		// the array that will be returned from this function

		String strtoBereturned[];

		// Append a newline so the last line is stored too

		stringToFormat = stringToFormat + '\n';

		// various integers that will be used to store

		// the character index of various elements in the string

		int stringWidth = 0;

		int beginingOfLine = 0;// Begining index of each line

		int endOfLine = 0;

		int widthSoFar = 0;

		// Vector that holds the formated string

		Vector vect = new Vector();

		// Loop That Reads the String
		int charIndex = 0;
		int stringLength = stringToFormat.length();
		// Widths come from smallFont whatever font the caller uses. When the running width reaches
		// the limit, the current character starts the next line; a newline is dropped. Example:
		// "ab\ncd" with the added newline gives "ab" and "cd". Each extra newline gives an empty
		// line.
		while (charIndex < stringLength) {
			// Advancing every character and calculating its width

			stringWidth += smallFont.charWidth(stringToFormat

			.charAt(charIndex));

			// if The width of the Current Line exceeds the TextArea

			// width Then Store the line other wise keep Parsing

			if (stringWidth >= widthOfTextArea
					|| stringToFormat.charAt(charIndex) == '\n') {
				endOfLine = charIndex;

				vect.addElement(stringToFormat.substring(
						beginingOfLine, endOfLine));
				beginingOfLine = charIndex;

				// if there was a newLine Char then advance one character

				if (stringToFormat.charAt(charIndex) == '\n') {
					beginingOfLine++;
				}

				// clear recently saved String Width

				stringWidth = 0;
			}
			charIndex++;
		}

		// Copying what is in the vector to a strting Array

		strtoBereturned = new String[vect.size()];

		for (int lineIndex = 0; lineIndex < vect.size(); lineIndex++) {
			strtoBereturned[lineIndex] = (String) (vect
					.elementAt(lineIndex));
		}

		return (strtoBereturned);
	}

	private static int[][] copyGrid(int[][] source) {
		// Copies each row into new arrays, so moves on the board never change levelLayouts. Every
		// row is assumed to be as long as row 0.
		int[][] copy = new int[source.length][source[0].length];
		for (int i = 0; i < copy.length; i++) {
			System.arraycopy(source[i], 0, copy[i], 0, source[i].length);
		}
		return copy;
	}

	private void startNewGame() {
		showLoading();

		pointerImage = null;
		difficultyBackground = null;
		difficultyText = null;
		headImage0 = null;
		headImage1 = null;

		this.difficultyMenu = null;
		System.gc();

		// A loaded game keeps the board, interval, scroll and safety count that loadGame read;
		// otherwise one of the six layouts is copied and the per-game values are reset.
		if (!this.loadedFromSave) {
			int layoutIndex = Math.abs(random.nextInt()) % 6;
			this.grid = copyGrid(levelLayouts[layoutIndex]);
			this.scrollOffset = 0;
			this.safetyCount = 2;
			this.dropInterval = this.baseDropInterval;
		}
		// The image suffix is the difficulty slot, (baseDropInterval - 7) / 2: 2, 1 or 0.
		gameBackground = loadImage("/Image/bar/bg"
				+ ((this.baseDropInterval - 7) / 2) + ".png");
		gameForeground = loadImage("/Image/bar/fg0.png");
		blockImage = loadImage("/Image/bar/block.png");

		cursorImage = loadImage("/Image/bar/rect.png");
		smokeImage = loadImage("/Image/bar/smoke.png");
		numberImage = loadImage("/Image/bar/num.png");
		difficultyImage = loadImage("/Image/bar/difficulty.png");
		difficultyNumberImage = loadImage("/Image/bar/difficultyNum.png");
		safetyTypeImage = loadImage("/Image/bar/safetyType"
				+ ((this.baseDropInterval - 7) / 2) + ".png");
		this.cursorHidden = false;
		setSoftKeyLabels("暂停", "菜单");
		hideLoading();
		state = 11;
	}

	private void saveGame() {
		try {
			ByteArrayOutputStream arStrm = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(arStrm);
			// Eight ints, then the 48 grid cells in row order; loadGame reads them back in exactly
			// this order.
			dout.writeInt(this.baseDropInterval);
			dout.writeInt(this.dropInterval);
			dout.writeInt(this.level);
			dout.writeInt(this.score);
			dout.writeInt(this.cursorX);
			dout.writeInt(this.cursorY);
			dout.writeInt(this.scrollOffset);
			dout.writeInt(this.safetyCount);

			for (int y = 0; y < this.grid.length; ++y) {
				for (int x = 0; x < this.grid[y].length; ++x) {
					dout.writeInt(this.grid[y][x]);
				}
			}
			RecordStore saveStore = RecordStore.openRecordStore("S", true);
			if (saveStore.getNumRecords() > 0) {
				saveStore.setRecord(1, arStrm.toByteArray(), 0,
						arStrm.toByteArray().length);
			} else {
				saveStore.addRecord(arStrm.toByteArray(), 0,
						arStrm.toByteArray().length);
			}
			dout.close();
			saveStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void loadGame() {
		showLoading();
		this.mainBackground = null;
		this.mainText = null;
		this.mainMenu = null;
		System.gc();

		try {
			RecordStore saveStore = RecordStore.openRecordStore("S", true);
			// With no saved record, the player goes to the difficulty screen instead of
			// continuing.
			if (saveStore.getNumRecords() > 0) {
				byte[] recordData = saveStore.getRecord(1);
				ByteArrayInputStream arStrm = new ByteArrayInputStream(
						recordData);
				DataInputStream dis = new DataInputStream(arStrm);
				this.baseDropInterval = dis.readInt();
				this.dropInterval = dis.readInt();
				this.level = dis.readInt();
				this.score = dis.readInt();
				this.cursorX = dis.readInt();
				this.cursorY = dis.readInt();
				this.scrollOffset = dis.readInt();
				this.safetyCount = dis.readInt();
				for (int y = 0; y < this.grid.length; ++y) {
					for (int x = 0; x < this.grid[y].length; ++x) {
						// Fills the existing grid arrays in place, so the save must hold gridRows
						// × gridColumns cells.
						this.grid[y][x] = dis.readInt();
					}
				}
				dis.close();
				saveStore.closeRecordStore();
				this.loadedFromSave = true;
				// loadedFromSave tells startNewGame to keep the values just read.
				startNewGame();
			} else {
				saveStore.closeRecordStore();
				showDifficultyMenu();
			}
		} catch (Exception e) {
		}
	}

	private void showLoading() {
		if (loadingImage == null) {
			loadingImage = loadImage("/Image/system/load.png");
		}
		// Switches to the loading screen, blocks keys and forces a paint at once with
		// serviceRepaints, so the screen shows before the slow loads that follow on the same
		// thread.
		state = 13;
		inputLocked = true;
		repaintNow();
	}

	/**
	 * Drops the loading image and unlocks keys; the caller sets the next state.
	 */
	private static void hideLoading() {
		loadingImage = null;
		inputLocked = false;
	}

	private static void releaseGameImages() {
		blockEffects.removeAllElements();
		gameBackground = null;
		gameForeground = null;
		blockImage = null;

		cursorImage = null;
		smokeImage = null;
		numberImage = null;
		difficultyImage = null;
		difficultyNumberImage = null;
		safetyTypeImage = null;
		System.gc();
	}

	public static boolean isSelectKey(int key) {
		// Key 6 is the left soft key and 5 is confirm, in the folded codes listed above
		// keyPressed.
		return (key == 6) || (key == Canvas.KEY_NUM5)
				|| (key == 5);
	}

	// 按键码取绝对值：1上 2下 3左 4右 5确认 6左软键 7右软键
	public final void keyPressed(int keyCode) {
		if (inputLocked) {
			return;
		}
		// Folding the sign lets a code and its negative match the same case. commandAction sends
		// the soft keys here as 6 and 7.
		int key = Math.abs(keyCode);
		switch (state) {
		case 11:
			switch (key) {
			case 1:
			case Canvas.KEY_NUM2:
				moveCursor(1);
				break;
			case 2:
			case Canvas.KEY_NUM8:
				moveCursor(2);
				break;
			case 3:
			case Canvas.KEY_NUM4:
				moveCursor(3);
				break;
			case 4:
			case Canvas.KEY_NUM6:
				moveCursor(4);
				break;
			case 5:
			case Canvas.KEY_NUM5:
				swapBlocks();
				break;
			case 6:
				pauseGame();
				break;
			case 7:
				showSystemMenu();
				break;
			case Canvas.KEY_NUM0:
				if (this.safetyCount > 0) {
					showSafetyRect();
				}
				break;
			default:
				break;
			}
			inputLocked = false;
			break;
		case 16:
			this.difficultyMenu.handleKey(key);
			// The difficulty is applied on every key, so the preview heads change as the selection
			// moves and the confirming key starts the game at the current choice. Selection 0, 1
			// and 2 gives interval 11, 9 and 7.
			this.difficultyIndex = this.difficultyMenu.getSelected();
			if (this.difficultyIndex < 0) {
				this.difficultyIndex = 0;
			}
			if (this.difficultyIndex == 0) {
				this.baseDropInterval = 11;

				this.headIndexes[0] = 1;
				this.headIndexes[1] = 2;
			} else if (this.difficultyIndex == 1) {
				this.baseDropInterval = (11 - 2);

				this.headIndexes[0] = 2;
				this.headIndexes[1] = 0;
			} else if (this.difficultyIndex == 2) {
				this.baseDropInterval = (11 - 4);

				this.headIndexes[0] = 0;
				this.headIndexes[1] = 1;
			}
			switch (key) {
			case 5:
			case 6:
			case Canvas.KEY_NUM5:
				startNewGame();
				break;
			case 7:
				difficultyBackground = null;
				difficultyText = null;
				headImage0 = null;
				headImage1 = null;
				System.gc();
				showMainMenu();
			}
			break;
		case 18:
			this.systemMenu.handleKey(key);
			if (key == 7) {
				hideSystemMenu();
			}
			break;
		case 21:

			if (this.enteringName) {
				switch (key) {
				case 1:
				case Canvas.KEY_NUM2:
					// Up goes back one letter and wraps from A to Z; down goes forward and wraps
					// from Z to A.
					if (nameChars[this.nameCursor] == 'A')
						nameChars[this.nameCursor] = 'Z';
					else
						nameChars[this.nameCursor] = (char) (nameChars[this.nameCursor] - 1);
					break;
				case 2:
				case Canvas.KEY_NUM8:
					if (nameChars[this.nameCursor] == 'Z') {
						nameChars[this.nameCursor] = 'A';
					} else {
						nameChars[this.nameCursor] = (char) (nameChars[this.nameCursor] + 1);
					}
					break;
				case 3:
				case Canvas.KEY_NUM4:
					if (this.nameCursor > 0) {
						this.nameCursor -= 1;
					}
					break;
				case 4:
				case Canvas.KEY_NUM6:
					if (this.nameCursor < nameChars.length - 1) {
						this.nameCursor += 1;
					}
					break;
				case 5:
				case 6:
				case Canvas.KEY_NUM5:

					scoreBackground = null;
					scoreText = null;
					scoreNumberImage = null;
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < nameChars.length; i++) {
						sb.append(nameChars[i]);
					}
					// Saves the confirmed name and score at the rank that showScoreScreen opened
					// up.
					highScoreNames[this.newScoreRank] = new String(sb);
					highScores[this.newScoreRank] = this.score;
					saveHighScores();
					this.enteringName = false;
					restartGame();
					break;

				// Cancelling leaves the shifted table only in memory; the next showScoreScreen
				// reloads the stored table.
				case 7:
					scoreBackground = null;
					scoreText = null;
					scoreNumberImage = null;
					this.enteringName = false;
					restartGame();
					break;
				default:
					break;
				}
			} else {
				// Without a new entry, any key leaves the table: back to the main menu if it was
				// opened from there, otherwise a restart.
				if (lastState == 101) {
					scoreBackground = null;
					scoreText = null;
					scoreNumberImage = null;
					lastState = -1;
					state = 101;
				} else {
					restartGame();
				}
			}
			break;
		case 22:
			// Only the right soft key resumes; resumeGame restores the state saved by pauseGame.
			if (key == 7)
				resumeGame();
			break;
		case 23:
			switch (key) {
			case 1:
			case Canvas.KEY_NUM2:
				this.safetyRow -= 1;
				if (this.safetyRow < 0) {
					this.safetyRow = 0;
				}
				break;
			case 2:
			case Canvas.KEY_NUM8:
				this.safetyRow += 1;
				// Keeps the highlight between row 0 and row 6.
				if (this.safetyRow > this.gridRows - 2) {
					this.safetyRow = (this.gridRows - 2);
				}
				break;
			case 5:
			case Canvas.KEY_NUM5:
				// Clears the chosen row, spends one use and returns to play.
				clearRow(this.safetyRow);
				useSafety();
				break;
			case 6:
				pauseGame();
				break;
			case 7:
				showSystemMenu();
				break;
			default:
				break;
			}
			break;
		case 101:
			this.mainMenu.handleKey(key);
			switch (key) {
			case 6:
			case 5:
			case Canvas.KEY_NUM5:
				// The item is read after handleKey has applied the key to the menu.
				switch (this.mainMenu.getSelected()) {
				case 0:
					showDifficultyMenu();
					break;
				case 1:
					loadGame();
					break;
				case 2:
					lastState = state;
					showScoreScreen();
					break;
				case 3:
				case 4:
					this.helpImage = loadImage("/Image/main/help.png");
					// Items 3 and 4 choose help text 0 or 1, wrapped to 113 pixels.
					String[] lines = wrapText(helpTexts[(this.mainMenu.getSelected() - 3)],
							screenWidth - 15);
					this.helpMenu = new Menu(null, lines, -2, 5, 10, 1,
							screenWidth);

					this.helpMenu.highlightSelection = false;
					this.helpMenu.scrollY = 0;
					this.helpMenu.showScrollBar = false;
					this.helpMenu.textMode = true;
					lastState = state;
					state = 103;
					setSoftKeyLabels("", "返回");
					break;
				case 5:
					state = -1;
					MidletHost.quit();
				}
				break;
			default:
				break;
			}
			break;
		case 103:
			this.helpMenu.handleKey(key);
			if (key == 7) {
				this.helpImage = null;

				this.helpMenu = null;

				// Help opened from the system menu returns there; otherwise it returns to the main
				// menu.
				if (lastState == 18) {
					state = 18;
					setSoftKeyLabels("确认", "返回");
					lastState = -1;

				} else {
					state = 101;
					setSoftKeyLabels("确认", "");
					lastState = -1;
				}
			}

			repaint();
		}
	}

	public final void keyReleased(int keyCode) {

	}

	/**
	 * Called with the Menu that was used and the chosen item index; only the four system-menu
	 * items are handled.
	 */
	public final void handleMenuAction(Object source, int action) // 处理所有在system里点到的动作
	{
		if (source == this.systemMenu) {
			switch (action) {
			case 0: // 继续游戏
				hideSystemMenu();
				break;
			case 1: // 保存游戏
				// hideSystemMenu sets state 11, and the lines below then override it with state
				// 20, so paint shows the saving message for 20 repaints before play resumes.
				saveGame();
				hideSystemMenu();
				this.saveTimer = 20;
				state = 20;
				break;
			case 2: // 帮助
				this.helpImage = loadImage("/Image/main/help.png");
				// This help is wrapped narrower, to 93 pixels. lastState 18 sends the back key to
				// the system menu, whose images are still loaded.
				String[] lines = wrapText(helpTexts[0], screenWidth - 35);
				this.helpMenu = new Menu(null, lines, -2, 5, 10, 1, screenWidth);

				this.helpMenu.highlightSelection = false;
				this.helpMenu.scrollY = 0;
				this.helpMenu.showScrollBar = false;
				this.helpMenu.textMode = true;
				lastState = state;
				setSoftKeyLabels("", "返回");
				state = 103;
				break;
			case 3: // 返回主菜单
				restartGame();
			}

		}
	}

	/**
	 * Paints right away on the calling thread instead of waiting for the next frame.
	 */
	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	public final void hideNotify() {
		// Skipping this when already paused stops stateBeforePause from being overwritten with 22,
		// which would make resume return to the pause screen. Quitting (-1) is left as it is, so
		// that the game loop ends.
		if (state != 22 && state != -1) {
			pauseGame();
		}
	}

	public final void showNotify() {

	}

	public final void paint(Graphics g) {
		g.setFont(smallFont);
		int i = 0;
		int imgX = 0;
		switch (state) {
		// All play states draw the board first; states 18, 19, 20 and 23 then add their overlay.
		case 11:
		case 18:
		case 19:
		case 20:
		case 23:
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(gameBackground, 0, 0 + this.screenYOffset,
					Graphics.LEFT | Graphics.TOP);

			for (int y = 0; y < this.grid.length; ++y) {
				for (int x = 0; x < this.grid[y].length; ++x) {
					if (this.grid[y][x] != -1) {
						// A cell at column x, row y is drawn at 1 + 18x, 16 + 18y - scrollOffset,
						// using the 18-by-18 frame at kind × 18 in blockImage.
						drawImageRegion(g, blockImage,
								1 + BLOCK_SIZE * x, 16 + BLOCK_SIZE * y -
										scrollOffset,
								grid[y][x] * BLOCK_SIZE, 0, BLOCK_SIZE, BLOCK_SIZE);
					}
				}
			}

			if (!cursorHidden) {
				// The 42-by-24 cursor frame switches between offsets 0 and 42 every 4 frames and
				// is drawn 3 pixels up and left of the cursor.
				drawImageRegion(g, cursorImage,

				cursorX - 3, cursorY - 3
						- this.scrollOffset,

				this.frameCount / 4 % 2 * 42, 0, 42, 24);
			}

			// formatScore pads the score to ten digits, drawn 5 pixels wide with 2-pixel gaps.
			drawNumber(g, numberImage, formatScore(score), 20, 4, 5, 2);

			g.drawImage(difficultyImage, 110,
					30 + this.screenYOffset, Graphics.LEFT | Graphics.TOP);

			drawNumber(g, difficultyNumberImage, level + "", 118, 62 +
					this.screenYOffset, 7, 0);

			if (safetyCount > 0) {
				// One icon per remaining safety use, 20 pixels apart.
				for (i = 0; i < this.safetyCount; ++i) {
					g.drawImage(safetyTypeImage, 112, 80 + 20 * i,
							Graphics.LEFT | Graphics.TOP);
				}
			}

			g.drawImage(gameForeground, 0,
					screenHeight - gameForeground.getHeight() +
							this.screenYOffset,
					Graphics.LEFT | Graphics.TOP);

			// 烟雾
			synchronized (blockEffects) {
				for (i = 0; i < blockEffects.size(); ++i) {
					((Effect) blockEffects.elementAt(i)).paint(g, -14, -11 +
							this.screenYOffset);
				}
			}

			if (state == 19) {

				// The timer is counted in repaints, not game frames. Once it reaches 10, the form
				// may replace this canvas on the display and play goes back to state 11.
				this.levelUpTimer += 1;
				if (this.levelUpTimer < 10) {
					g.drawImage(this.levelUpImage, 20, 60,
							Graphics.LEFT | Graphics.TOP);
				} else {
					this.levelUpImage = null;
					showLevelUpForm();
					state = 11;
				}
			}

			if (state == 18) {
				imgX = (screenWidth - systemBackground.getWidth()) / 2;

				// Four menu bars 20 pixels apart, each with a 52-by-13 text strip cut at row i ×
				// 13.
				for (i = 0; i < 4; ++i) {
					g.drawImage(systemBackground, imgX,
							40 + 20 * i
									+ this.screenYOffset,
							Graphics.LEFT | Graphics.TOP);

					drawImageRegion(g, systemText,

							imgX + 13, 43 + i * 20, 0,

							i * 13, 52, 13);
				}

				if (this.frameCount % 2 == 0 && this.blinkOffset++ > 3) {
					this.blinkOffset = 0;
				}
				g.drawImage(systemPointer, imgX - 21 +
						this.blinkOffset, 43 + 20
						* this.systemMenu.getSelected() + this.screenYOffset,
						Graphics.LEFT | Graphics.TOP);
			}

			if (state == 20) {
				if (this.saveTimer > 0) {
					g.setFont(largeFont);
					drawOutlinedString(g, "正在保存中...",

					40, 100 + this.screenYOffset, 0, 0xffffff);
					g.setFont(smallFont);
					this.saveTimer -= 1;
				} else {
					state = 11;
				}
			}

			// The highlight is visible for 5 of every 10 frames.
			if ((state == 23) && (this.frameCount % 10 < 5)) {
				g.drawImage(safetyRectImage, 0, 16 +
						BLOCK_SIZE * this.safetyRow - scrollOffset +
						this.screenYOffset - 3,
						Graphics.LEFT | Graphics.TOP);
			}
			break;

		case 13:
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, 200);
			g.setColor(0xffffff);

			g.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) / 2,
					screenHeight - loadingImage.getHeight() - 15,
					Graphics.LEFT | Graphics.TOP);

			break;

		case 16:
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (this.frameCount % 2 == 0 && this.blinkOffset++ > 3) {
				this.blinkOffset = 0;
			}

			if (this.difficultyMenu != null) {
				// The difficulty text uses a 25-by-13 strip per index, and headImage1 a 41-by-40
				// frame per index.
				g.drawImage(difficultyBackground, 0, -5,
						Graphics.LEFT | Graphics.TOP);

				drawImageRegion(g, difficultyText,

				50, 99, 0, this.difficultyIndex * 13, 25, 13);

				drawImageRegion(g, headImage1,

				43, 24, this.difficultyIndex * 41, 0, 41, 40);

				drawImageRegion(g, headImage0,

				2, 15, this.headIndexes[0] * 39, 0, 39, 38);

				drawImageRegion(g, headImage0,

				87, 15, this.headIndexes[1] * 39, 0, 39, 38);
			}

			break;
		case 21:
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(scoreBackground, 0, this.screenYOffset,
					Graphics.LEFT | Graphics.TOP);
			drawScoreList(g, this.newScoreRank, this.nameCursor, 0);
			break;

		case 22:
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) / 2,
					(screenHeight - pauseImage.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);

			break;
		case 100:
			int x;
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (logoImage == null) {
				break;
			} else {
				// The shift binds after the subtraction, so this centres the 80-pixel logo.
				x = screenWidth - logoImage.getWidth() >> 1;
			}

			// For the first 25 frames the 80-by-36 strip at y 84 is drawn centred at y (149 - 36)
			// / 2 = 56; after that the 80-by-84 block at the top is centred at y 32.
			if (this.frameCount < 25) {
				drawImageRegion(g, logoImage,

				x, screenHeight - 36 >> 1,

				0, 84, 80, 36);

			} else {
				drawImageRegion(g, logoImage,

				x, screenHeight - 84 >> 1,

				0, 0, 80, 84);
			}

			break;

		case 101:
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(mainBackground, 0, this.screenYOffset,
					Graphics.LEFT | Graphics.TOP);

			if (this.frameCount % 2 == 0 && this.blinkOffset++ > 3) {
				this.blinkOffset = 0;
			}

			// The two pointers move apart as blinkOffset grows; the 68-by-21 label strip is picked
			// by the selected item.
			drawImageRegion(g, pointerImage,

			100 + this.blinkOffset, 114, 23, 0, 23, 11);

			drawImageRegion(g, pointerImage,

			5 - this.blinkOffset, 114, 0, 0, 23, 11);

			drawImageRegion(g, mainText,

			28, 110, 0, this.mainMenu.getSelected() * 21, 68, 21);

			break;
		case 103:
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// The help background is drawn four times down the screen, with the scrolling text
			// painted over it.
			for (i = 0; i < 4; ++i) {
				g.drawImage(helpImage, 0, i * helpImage.getHeight() +
						this.screenYOffset,
						Graphics.LEFT | Graphics.TOP);
			}

			this.helpMenu.paint(g);
		}

	}

	private void swapBlocks() {
		// Converts the cursor's pixel position to a row-major cell index. For cursor 19,34 that is
		// row 1, column 1, index 7, so cells 1,1 and 1,2 are swapped. Empty cells swap too, which
		// lets a block move into a gap and then fall.
		int cellIndex = gridIndex(this.cursorX, this.cursorY);

		int cellValue = gridValue(cellIndex);

		// Swaps the cell under the cursor with its right neighbour. cellIndex + 1 stays in the
		// same row because moveCursor keeps cursorX at or below (gridColumns - 2) * BLOCK_SIZE + 1,
		// which is column 4 of 6.
		this.grid[(cellIndex / this.gridColumns)][(cellIndex % this.gridColumns)] = this.grid[((cellIndex + 1) / this.gridColumns)][((cellIndex + 1) % this.gridColumns)];
		this.grid[((cellIndex + 1) / this.gridColumns)][((cellIndex + 1) % this.gridColumns)] = cellValue;
	}

	/**
	 * Cell size in pixels, used for drawing, cursor steps, the scroll limit and gridIndex.
	 */
	static final int BLOCK_SIZE = 18;
	/**
	 * Remaining row clears; reset to 2 for each new game and stored in saves.
	 */
	public int safetyCount = 2;
	/**
	 * State to return to when unpausing; -1 when not paused.
	 */
	public byte stateBeforePause;

	private void showSystemMenu() {
		systemBackground = loadImage("/Image/system/systembg.png");
		systemText = loadImage("/Image/system/systemText.png");
		systemPointer = loadImage("/Image/system/systemPoint.png");
		// Four items, matching handleMenuAction's cases 0 to 3 and the four bars drawn in paint.
		// run() does nothing in state 18, so play stops behind the menu.
		this.systemMenu = new Menu(new Image[4], 0, 0, 4, 1);
		this.systemMenu.initLayout();
		setSoftKeyLabels("确认", "返回");
		state = 18;
	}

	private void hideSystemMenu() {
		systemBackground = null;
		systemText = null;
		systemPointer = null;
		this.systemMenu = null;
		System.gc();

		this.cursorHidden = false;
		setSoftKeyLabels("暂停", "菜单");
		// Always returns to play; when opened from row choosing (state 23), that mode ends without
		// using a clear.
		state = 11;
	}

	private void pauseGame() {
		pauseImage = loadImage("/Image/system/pause.png");
		// Stores the interrupted state so resumeGame can restore play, the system menu or row
		// choosing.
		this.stateBeforePause = state;
		setSoftKeyLabels("", "返回");
		state = 22;
	}

	private void resumeGame() {
		pauseImage = null;
		System.gc();

		setSoftKeyLabels("暂停", "菜单");
		state = this.stateBeforePause;
		this.stateBeforePause = -1;
	}

	private static int gridIndex(int x, int y) {
		// Works for positions of the form 18k + 1 and 18k + 16: for example 34 / 18 is 1 and 19 /
		// 18 is 1.
		return y / BLOCK_SIZE * gridColumns + x / BLOCK_SIZE;
	}

	private int gridValue(int index) {
		return this.grid[index / this.gridColumns][index % this.gridColumns];
	}

	private void restartGame() {
		showLoading();

		releaseGameImages();
		score = 0;

		showMainMenu();
	}

	private void addRow() {
		int[] newRow = new int[gridColumns];
		for (int i = 0; i < newRow.length; ++i) {
			// New blocks take kinds 0 to 4, one more kind than the starting layouts use.
			newRow[i] = (Math.abs(random.nextInt()) % 5);
		}
		// Moves the row arrays up by reference, drops the old row 0 and puts the new row at the
		// bottom.
		for (int y = 0; y < grid.length - 1; ++y) {
			this.grid[y] = this.grid[(y + 1)];
		}

		this.grid[(this.gridRows - 1)] = newRow;
	}

	private static String formatScore(int score) {
		// Pads to ten digits, so 1234 becomes 0000001234; values of 1,000,000,000 or more are left
		// as they are.
		String str = String.valueOf(score);
		if (score < 10) {
			str = "000000000" + str;
		} else if (score < 100) {
			str = "00000000" + str;
		} else if (score < 1000) {
			str = "0000000" + str;
		} else if (score < 10000) {
			str = "000000" + str;
		} else if (score < 100000) {
			str = "00000" + str;
		} else if (score < 1000000) {
			str = "0000" + str;
		} else if (score < 10000000) {
			str = "000" + str;
		} else if (score < 100000000) {
			str = "00" + str;
		} else if (score < 1000000000) {
			str = "0" + str;
		}
		return str;
	}

	private void addScore(int matches) {
		if (matches == 0) {
			return;
		}
		int basePoint = 0;
		// Points per block rise with the number of blocks cleared in one scan: 3 give 300, 4 give
		// 500, 5 give 625, 6 give 1200 and 10 give 3000.
		if (matches < 4)
			basePoint = matches * 100;
		else if (matches < 6)
			basePoint = matches * 125;
		else if (matches < 10)
			basePoint = matches * 200;
		else if (matches < 20)
			basePoint = matches * 300;
		this.score += basePoint;
		// The count resets only after a non-zero total has been scored.
		this.clearedBlocks = 0;
	}

	private static void drawNumber(Graphics g, Image imgNum, String str, int x, int y, int charWidth, int space) {
		int onceLen = 0;
		for (int i = 0; i < str.length(); i++) {
			String curChar = str.substring(i, i + 1);
			onceLen = charWidth + space;
			int newX = i * onceLen + x;
			// A one-character string's hashCode is its character code, so subtracting 48 gives the
			// digit value.
			int digit = curChar.hashCode() - 48;
			// Clips to one digit cell and shifts the strip so that digit d shows: '7' at width 5
			// draws the strip 35 pixels left of the cell.
			g.setClip(newX, y, charWidth, imgNum.getHeight());
			g.drawImage(imgNum, newX - digit * charWidth, y,
					Graphics.LEFT | Graphics.TOP);

		}
		// The clip is restored to the full width and 140 pixels of height after drawing.
		g.setClip(0, 0, screenWidth, 140);
	}

	private static Image loadImage(String fileName) {
		Image img = null;
		try {
			// Returns null and prints the path on failure, so callers must cope with a missing
			// image.
			img = Image.createImage(fileName);
		} catch (Exception e) {
			System.out.println("fileName " + fileName);
		}
		return img;
	}

	public static void drawImageRegion(Graphics g, Image img, int x, int y, int ix, int iy, int w, int h) {
		// Clips to the destination rectangle and offsets the whole image so that source point
		// ix,iy lands at x,y; for example, block kind 2 draws blockImage 36 pixels left of the
		// cell.
		g.setClip(x, y, w, h);
		g.drawImage(img, x - ix, y - iy, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenWidth, 140);
	}

	/**
	 * Commands are removed and recreated because a Command's label cannot be changed.
	 */
	private void setSoftKeyLabels(String left, String right) {
		// The first call creates placeholder commands and registers this canvas as listener; later
		// calls only swap the commands.
		if (leftCommand == null) {
			leftCommand = new Command(" ", Command.OK, 0);
			rightCommand = new Command(" ", Command.HELP, 1);
			addCommand(leftCommand);
			addCommand(rightCommand);
			setCommandListener(this);
		}
		removeCommand(leftCommand);
		left = left + " ";
		leftCommand = new Command(left, Command.OK, 0);
		addCommand(leftCommand);
		removeCommand(rightCommand);
		right = right + " ";
		rightCommand = new Command(right, Command.HELP, 1);
		addCommand(rightCommand);
	}

	/**
	 * Sends a text message through the Wireless Messaging API. It returns true only when both the
	 * send and the close succeed; if opening the connection fails, the connection is null and it
	 * returns false.
	 */
	private static boolean sendSms(String receiver, String text) {
		MessageConnection msgconn = null;
		boolean sent = true;
		try {
			String url = "sms://" + receiver;

			msgconn = (MessageConnection) Connector.open(url);

			TextMessage msg = (TextMessage) msgconn.newMessage(

			MessageConnection.TEXT_MESSAGE);

			msg.setAddress(url);

			msg.setPayloadText(text);

			msgconn.send(msg);

		} catch (Throwable t) {
			sent = false;
		}
		if (msgconn != null) {
			try {
				msgconn.close();
				return sent;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public final void commandAction(Command c, Displayable d) {
		// Three displayables share this listener: the level-up form, the send-failure form, and
		// this canvas, whose soft-key commands become key codes 6 and 7.
		if (d == this.levelUpForm) {
			if (c == this.confirmCommand) {
				// On success, the current level is recorded as unlocked and the canvas returns in
				// state 11; on failure, a retry form is built and its new commands replace the
				// fields so the identity checks match.
				if (sendSms("100000000", "BILLING_CODE_PLACEHOLDER")) {
					saveUnlockedLevel();
					MidletHost.display.setCurrent(this);
				} else {
					this.sendFailForm = new Form("发送失败！");

					this.sendFailForm.append("发送失败，是否重新发送？");

					this.confirmCommand = new Command("确定", Command.OK, 1);

					this.cancelCommand = new Command("取消", Command.BACK, 1);

					this.sendFailForm.addCommand(this.confirmCommand);

					this.sendFailForm.addCommand(this.cancelCommand);

					this.sendFailForm.setCommandListener(this);

					MidletHost.display.setCurrent(this.sendFailForm);
				}
			} else if (c == this.cancelCommand) {
				// Declining the message leaves the game and returns to the main menu.
				showMainMenu();
				MidletHost.display.setCurrent(this);

			}
		} else if (d == this.sendFailForm) {
			if (c == this.confirmCommand) {
				// Retries until the message is sent or the player cancels.
				if (sendSms("100000000", "BILLING_CODE_PLACEHOLDER")) {
					saveUnlockedLevel();
					MidletHost.display.setCurrent(this);
				} else {
					MidletHost.display.setCurrent(this.sendFailForm);
				}
			} else if (c == this.cancelCommand) {
				showMainMenu();
				MidletHost.display.setCurrent(this);

			}
		} else {
			// Region 左软键右软键
			if (c == leftCommand) {
				keyPressed(6);
			} else if (c == rightCommand) {
				keyPressed(7);
			}
		}
	}

	private void showLevelUpForm() {
		// Prompts only when the level just reached is above the stored unlock for this difficulty.
		// With base 9 (slot 1) and 3 stored, reaching level 3 shows no form, but level 4 does. The
		// form text asks for confirmation and states the charge for the message.
		int index = (this.baseDropInterval - 7) / 2;
		if (unlockedLevels[index] < this.level) {
			this.levelUpForm = new Form("进入下一级！");

			this.levelUpForm
					.append("恭喜您,您现在已经轻松升级,您想进入下一级吗？点击确定发送短信进入下一级，点击取消则退出游戏。短信发送成功收费 2 元。");

			this.confirmCommand = new Command("确定", Command.OK, 1);

			this.cancelCommand = new Command("取消", Command.BACK, 1);

			this.levelUpForm.addCommand(this.confirmCommand);

			this.levelUpForm.addCommand(this.cancelCommand);

			this.levelUpForm.setCommandListener(this);

			MidletHost.display.setCurrent(this.levelUpForm);
		}
	}

	private void saveUnlockedLevel() {
		// Records the current level in this difficulty's slot and writes all three bytes as record
		// 1 of the unlock store.
		int index = (this.baseDropInterval - 7) / 2;
		unlockedLevels[index] = (byte) this.level;
		try {
			ByteArrayOutputStream arStrm = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(arStrm);
			dout.write(unlockedLevels);
			RecordStore unlockStore = RecordStore.openRecordStore(
					"BlockSoul_E108_DB", true);
			if (unlockStore.getNumRecords() > 0) {
				unlockStore.setRecord(1, arStrm.toByteArray(), 0,
						arStrm.toByteArray().length);
			} else {
				unlockStore.addRecord(arStrm.toByteArray(), 0,
						arStrm.toByteArray().length);
			}
			dout.close();
			unlockStore.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
